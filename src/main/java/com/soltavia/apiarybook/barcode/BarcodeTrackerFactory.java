/*
 * Gives the MultiProcessor one tracker per detected barcode. Each tracker gets its own new
 * BarcodeGraphic on the shared overlay, plus the stored context, which BarcodeTracker requires to
 * be a BarcodeUpdateListener.
 */
package com.soltavia.apiarybook.barcode;

import android.content.Context;

import com.soltavia.apiarybook.camera.GraphicOverlay;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private GraphicOverlay<BarcodeGraphic> overlay;
    private Context context;
    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> overlay, Context context) {
        this.overlay = overlay;
        this.context = context;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // Building a graphic advances the shared colour index, so barcodes created one after
        // another get different colours.
        BarcodeGraphic graphic = new BarcodeGraphic(this.overlay);
        return new BarcodeTracker(this.overlay, graphic, context);
    }
}
