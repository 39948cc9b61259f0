/*
 * Opens the camera facing the chosen way, previews it on a caller's surface and feeds its NV21
 * frames, turned upright, to a detector on a thread of its own. The builder only sets fields that
 * openCamera reads, so they take effect on the next start. The preview callback stores each filled
 * buffer as pendingData and wakes detectFrames, which wraps it in a Frame, passes it on and hands
 * the buffer back. stop must end the detector thread before the camera is released.
 */
package com.soltavia.apiarybook.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the device camera for a preview surface and hands the preview frames to a vision detector.
 * Frames come faster than a detector reads them, so only the newest one waits for the detector
 * thread; an older frame still waiting goes back to the camera unread.
 */
public class CameraSource {

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private final Context context;
    private final Detector<?> detector;

    /**
     * Targets for openCamera; the camera gets the nearest size and rate it supports.
     */
    private int facing = CAMERA_FACING_BACK;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 30.0f;
    private String focusMode;
    private String flashMode;

    /**
     * Guards camera, previewSize, active and pendingData between the preview callback, the
     * detector thread and callers.
     */
    private final Object lock = new Object();
    private Camera camera;
    private Camera.Size previewSize;
    /** One of Frame.ROTATION_0..ROTATION_270, so the detector sees the frames upright. */
    private int rotation;
    private Thread detectorThread;
    private boolean active;
    /**
     * At most one buffer waits here; the detector takes it and sets this back to null.
     */
    private byte[] pendingData;
    private int frameId;

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (lock) {
            // A second start while the camera is open keeps the running session and its surface.
            if (camera != null) {
                return this;
            }
            camera = openCamera();
            camera.setPreviewDisplay(holder);
            camera.startPreview();

            active = true;
            detectorThread = new Thread(this::detectFrames, "CameraSource");
            detectorThread.start();
        }
        return this;
    }

    public void stop() {
        synchronized (lock) {
            // The pending buffer is dropped and the waiting detector woken, so it sees active
            // false and returns.
            active = false;
            pendingData = null;
            lock.notifyAll();
        }
        // Joined outside the lock, since the detector's finally block takes the lock to hand back
        // its buffer and would otherwise wait forever.
        if (detectorThread != null) {
            try {
                detectorThread.join();
            } catch (InterruptedException e) {
                Log.d("CameraSource", "Interrupted while waiting for the detector thread");
            }
            detectorThread = null;
        }
        synchronized (lock) {
            // The camera goes only after the detector thread has ended, so no frame is still with
            // the detector at that point.
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    camera.setPreviewDisplay(null);
                } catch (IOException e) {
                    Log.e("CameraSource", "Failed to clear the camera preview", e);
                }
                camera.release();
                camera = null;
            }
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    /** Pinching out (scale above 1) zooms in; a pinch to twice the distance adds the whole range. */
    public void doZoom(float scale) {
        synchronized (lock) {
            if (camera == null) {
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                return;
            }
            int maxZoom = parameters.getMaxZoom();
            // With maxZoom 30 and zoom 10, scale 1.5 adds 15 to give 25, scale 2 gives 40 clamped
            // to 30, and scale 0.5 gives -5 clamped to 0.
            int zoom = parameters.getZoom() + Math.round(maxZoom * (scale - 1));
            parameters.setZoom(Math.max(0, Math.min(maxZoom, zoom)));
            camera.setParameters(parameters);
        }
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    private Camera openCamera() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = -1;
        // Takes the first camera whose facing matches; if none matches, the throw makes start fail
        // before the camera field is set.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new IOException("No camera facing " + facing);
        }
        Camera camera = Camera.open(cameraId);

        Camera.Parameters parameters = camera.getParameters();
        previewSize = closestSize(parameters.getSupportedPreviewSizes());
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        // A mode is set only when the camera lists it as supported; otherwise the camera keeps its
        // own.
        if (focusMode != null && parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (flashMode != null && parameters.getSupportedFlashModes() != null
                && parameters.getSupportedFlashModes().contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }

        // The sensor is mounted at info.orientation degrees; the screen turns the other way.
        int[] screenDegrees = {0, 90, 180, 270};
        int screen = screenDegrees[((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation() % 4];
        // A back camera mounted at 90 with the screen at 0 gives angle 90, so rotation becomes 1;
        // a front camera at 270 gives 270 and rotation 3.
        int angle = facing == CAMERA_FACING_FRONT ? (info.orientation + screen) % 360
                : (info.orientation - screen + 360) % 360;
        rotation = angle / 90;
        // A front preview is mirrored, so its display orientation runs the other way: angle 270 is
        // shown at 90.
        camera.setDisplayOrientation(facing == CAMERA_FACING_FRONT ? (360 - angle) % 360 : angle);
        parameters.setRotation(angle);
        camera.setParameters(parameters);

        // NV21 takes 12 bits per pixel, so a 1024 by 768 preview needs 1179648 bytes, plus the one
        // added here.
        int bufferSize = previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        // The camera fills only buffers it has been handed; four let it keep capturing while one
        // waits in pendingData and another is with the detector.
        for (int i = 0; i < 4; i++) {
            camera.addCallbackBuffer(new byte[bufferSize]);
        }
        // With buffer callbacks the camera delivers no frames while every buffer is taken, until
        // one is handed back.
        camera.setPreviewCallbackWithBuffer((data, cam) -> onPreviewFrame(data, cam));
        return camera;
    }

    private Camera.Size closestSize(List<Camera.Size> sizes) {
        // Starts from the first size; ties keep the earlier size, since only a strictly smaller
        // difference replaces it.
        Camera.Size best = sizes.get(0);
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Sums the width and height gaps: against 1024 by 768, 1280 by 720 scores 304 and 960
            // by 720 scores 112, so the latter wins.
            int diff = Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /** The ranges are in thousandths of a frame per second. */
    private int[] closestFpsRange(List<int[]> ranges) {
        if (ranges == null) {
            return null;
        }
        // At 30 fps the target is 30000; [15000, 30000] scores 15000 and [30000, 30000] scores 0,
        // so the fixed range wins.
        int wanted = (int) (requestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    private void onPreviewFrame(byte[] data, Camera cam) {
        synchronized (lock) {
            if (pendingData != null) {
                // The older buffer goes straight back to the camera, since otherwise it would
                // never be filled again.
                cam.addCallbackBuffer(pendingData);
            }
            pendingData = data;
            lock.notifyAll();
        }
    }

    private void detectFrames() {
        while (true) {
            byte[] data;
            Camera.Size size;
            synchronized (lock) {
                while (active && pendingData == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!active) {
                    return;
                }
                // Data and size are taken under the lock, and the detector runs outside it so new
                // frames keep arriving meanwhile.
                data = pendingData;
                pendingData = null;
                size = previewSize;
            }

            try {
                Frame frame = new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), size.width, size.height, ImageFormat.NV21)
                        .setId(frameId++)
                        .setTimestampMillis(SystemClock.elapsedRealtime())
                        .setRotation(rotation)
                        .build();
                detector.receiveFrame(frame);
            } catch (RuntimeException e) {
                Log.e("CameraSource", "Detector failed on a frame", e);
            } finally {
                synchronized (lock) {
                    // The buffer goes back to the camera unless the camera has already been
                    // released.
                    if (camera != null) {
                        camera.addCallbackBuffer(data);
                    }
                }
            }
        }
    }

    public static class CameraSourceBuilder {
        private final CameraSource cameraSource;

        public CameraSourceBuilder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(context, detector);
        }

        public CameraSourceBuilder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        public CameraSourceBuilder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedWidth = width;
            cameraSource.requestedHeight = height;
            return this;
        }

        public CameraSourceBuilder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        /** Null keeps the camera's own focus mode, as does a mode the camera lacks. */
        public CameraSourceBuilder setFocusMode(String mode) {
            cameraSource.focusMode = mode;
            return this;
        }

        /**
         * Like setFocusMode: null or a mode the camera lacks leaves its flash mode as it is.
         */
        public CameraSourceBuilder setFlashMode(String mode) {
            cameraSource.flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }
}
