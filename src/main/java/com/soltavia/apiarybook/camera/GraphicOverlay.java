package com.soltavia.apiarybook.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A view laid over the camera preview that draws a graphic for each tracked item. Graphics are
 * given in camera frame coordinates and scaled to the view with the preview size set by
 * setCameraInfo. Trackers add and remove graphics from the detector thread, hence the lock.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    private final Object lock = new Object();
    /** A set, since a tracker adds its graphic again on every update. */
    private final Set<T> graphics = new LinkedHashSet<>();
    private int previewWidth;
    private int previewHeight;
    private int facing = CameraSource.CAMERA_FACING_BACK;

    public abstract static class Graphic {
        private final GraphicOverlay<?> overlay;

        public Graphic(GraphicOverlay<?> overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /** The front camera shows a mirror image, so x is flipped for it. */
        public float translateX(float x) {
            float scaled = x * overlay.getWidthScaleFactor();
            return overlay.facing == CameraSource.CAMERA_FACING_FRONT ? overlay.getWidth() - scaled : scaled;
        }

        public float translateY(float y) {
            return y * overlay.getHeightScaleFactor();
        }

        public void redraw() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /** A copy, so the caller can walk it while trackers change the overlay. */
    public List<T> getGraphics() {
        synchronized (lock) {
            return new ArrayList<>(graphics);
        }
    }

    public float getWidthScaleFactor() {
        return previewWidth == 0 ? 1.0f : (float) getWidth() / previewWidth;
    }

    public float getHeightScaleFactor() {
        return previewHeight == 0 ? 1.0f : (float) getHeight() / previewHeight;
    }

    /** The preview size as the detector sees the frames, that is already turned upright. */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (T graphic : getGraphics()) {
            graphic.draw(canvas);
        }
    }
}
