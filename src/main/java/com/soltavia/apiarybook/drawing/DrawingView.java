/*
 * Freehand drawing surface. Finger strokes are built into a Path while the finger moves and are
 * painted, on release, onto a bitmap that keeps every finished stroke. onDraw shows that bitmap
 * with the stroke in progress on top of it. The bitmap and its canvas exist only after
 * onSizeChanged has run, so touchUp and onDraw rely on that call coming first, and each resize
 * replaces the bitmap with a blank one.
 */
package com.soltavia.apiarybook.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DrawingView extends View {

    private Bitmap bitmap;
    /**
     * This canvas draws into the bitmap, which holds finished strokes; it is separate from the
     * canvas onDraw receives for the screen.
     */
    private Canvas canvas;
    private Path path;
    private Paint bitmapPaint;
    private Paint paint;
    private float lastX;
    private float lastY;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        path = new Path();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        //color
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(0xFFFF0000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        //width
        paint.setStrokeWidth(6);
    }

    private void touchMove(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        // Moves under 4 pixels on both axes are skipped. For example, from (10,10) a move to
        // (13,12) adds nothing, while (14,12) adds a curve with control point (10,10) ending at
        // (12,11).
        if (dx >= 4 || dy >= 4) {
            // Curving to the midpoint between the last and new points, with the last point as
            // control, smooths the line between touch samples.
            path.quadTo(lastX, lastY, (x + lastX)/2, (y + lastY)/2);
            lastX = x;
            lastY = y;
        }
    }

    private void touchStart(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    private void touchUp() {
        // Extends the path to the last accepted point, since touchMove ends each curve at a
        // midpoint.
        path.lineTo(lastX, lastY);

        //Draw path onto the bitmap
        canvas.drawPath(path, paint);

        //Kill this path to avoid double-drawing
        path.reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        // ARGB_8888 uses 4 bytes per pixel, so memory grows with width times height, and strokes
        // drawn before the resize are lost.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStart(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(x, y);
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                touchUp();
                invalidate();
                break;
        }
        // Returning true for every event, including actions the switch ignores, keeps the rest of
        // the gesture's move and up events coming to this view.
        return true;
    }
}
