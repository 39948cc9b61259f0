package com.soltavia.apiarybook.barcode;

import android.content.Context;

import com.soltavia.apiarybook.camera.GraphicOverlay;

import d.c.a.c.m.d_2;
import d.c.a.c.m.e_2;

public class BarcodeTrackerFactory implements d_2.b_2<d.c.a.c.m.f.a> {
    private GraphicOverlay<BarcodeGraphic> overlay;
    private Context context;
    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> overlay, Context context) {
        this.overlay = overlay;
        this.context = context;
    }

    @Override
    public e_2<d.c.a.c.m.f.a> a(d.c.a.c.m.f.a barcode) {
        BarcodeGraphic graphic = new BarcodeGraphic(this.overlay);
        return new BarcodeTracker(this.overlay, graphic, context);
    }
}
