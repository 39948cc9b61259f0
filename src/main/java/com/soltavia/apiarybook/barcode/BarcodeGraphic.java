/*
 * Draws one detected barcode on the camera overlay as a coloured outline with its raw value at the
 * bottom left. Each instance takes the next of three colours when it is built. The tracker passes
 * in barcodes through setBarcode, which triggers a redraw, and draw maps the box edges with
 * translateX and translateY before painting.
 */
package com.soltavia.apiarybook.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.soltavia.apiarybook.camera.GraphicOverlay;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private static final int[] COLORS = new int[]{
            Color.BLUE,
            Color.CYAN,
            Color.GREEN,
    };

    /**
     * This index is shared by every instance and advanced before use, so the first graphic gets
     * CYAN (0 becomes (0+1)%3=1) and later ones cycle on.
     */
    private static int colorIndex = 0;

    /**
     * setBarcode writes this field and draw reads it, possibly on different threads; volatile
     * makes the latest reference visible to draw.
     */
    private volatile Barcode barcode;
    private Paint rectPaint;
    private Paint textPaint;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        colorIndex = (colorIndex + 1) % COLORS.length;
        final int selectedColor = COLORS[colorIndex];

        rectPaint = new Paint();
        rectPaint.setColor(selectedColor);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(4.0f);

        textPaint = new Paint();
        textPaint.setColor(selectedColor);
        textPaint.setTextSize(36.0f);
    }

    @Override
    public void draw(Canvas canvas) {
        // Reads the field once into a local, so a concurrent setBarcode can't swap the object
        // between the null check and its use.
        Barcode barcode = this.barcode;
        if (barcode == null) {
            return;
        }
        // Each edge of the detector's bounding box is mapped on its own into overlay coordinates
        // before the outline is drawn.
        RectF rect = new RectF(barcode.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, rectPaint);
        // The text baseline sits on the box's bottom edge, left-aligned with the box.
        canvas.drawText(barcode.rawValue, rect.left, rect.bottom, textPaint);
    }

    public Barcode getBarcode() {
        return barcode;
    }

    public void setId(int id) {
    }

    void setBarcode(Barcode barcode) {
        this.barcode = barcode;
        redraw();
    }
}
