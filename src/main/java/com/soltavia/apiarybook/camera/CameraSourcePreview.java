/*
 * Lays a SurfaceView over its whole area and starts a CameraSource on it once a start has been
 * asked for and the surface exists, in either order, then sizes the overlay to the frames' upright
 * shape. startRequested is cleared on success, so a surface created again later starts nothing
 * until start is called again.
 */
package com.soltavia.apiarybook.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Holds the surface the camera previews on. A start asked for before the surface exists waits
 * for it, and the camera starts again each time the surface comes back (after the screen was left).
 */
public class CameraSourcePreview extends ViewGroup {

    private final SurfaceView surfaceView;
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay<?> overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The surface may come after start, and then this is where the waiting start
                // completes; an IOException from the camera is only logged.
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    Log.e("CameraSourcePreview", "Could not start camera source.", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only the flag changes; the camera is stopped through stop, not here.
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay<?> overlay) throws IOException {
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            // Dropped so later stop and release calls do nothing.
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            // Frames reach the detector turned upright, so in portrait the long side is the height.
            Camera.Size size = cameraSource.getPreviewSize();
            // A 1024 by 768 preview gives the overlay 768 by 1024 in portrait and 1024 by 768 in
            // landscape.
            int shortSide = Math.min(size.width, size.height);
            int longSide = Math.max(size.width, size.height);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                overlay.setCameraInfo(shortSide, longSide, cameraSource.getCameraFacing());
            } else {
                overlay.setCameraInfo(longSide, shortSide, cameraSource.getCameraFacing());
            }
            overlay.clear();
            // Cleared only after a successful start, so a start that throws is tried again on the
            // next surfaceCreated.
            startRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child, the surface included, fills the whole view.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
