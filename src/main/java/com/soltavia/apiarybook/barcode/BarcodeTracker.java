package com.soltavia.apiarybook.barcode;

import android.content.Context;

import com.soltavia.apiarybook.camera.GraphicOverlay;

import d.c.a.c.m.e_2;

public class BarcodeTracker extends e_2<d.c.a.c.m.f.a> {
    private GraphicOverlay<BarcodeGraphic> overlay;
    private BarcodeGraphic graphic;
    private BarcodeUpdateListener listener;

    BarcodeTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, Context context) {
        this.overlay = overlay;
        this.graphic = graphic;
        // The context must implement BarcodeUpdateListener, or construction fails with a
        // RuntimeException.
        if (context instanceof BarcodeUpdateListener) {
            this.listener = (BarcodeUpdateListener)context;
        } else {
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        }
    }

    @Override
    public void a() {
        this.overlay.remove(this.graphic);
    }

    @Override
    public void b(d.c.a.c.m.a.a_2<d.c.a.c.m.f.a> aVar) {
        this.overlay.remove(this.graphic);
    }

    @Override
    public void c(int id, d.c.a.c.m.f.a barcode) {
        // setId has an empty body, so the id is not kept; only the listener receives the barcode.
        this.graphic.setId(id);
        this.listener.onBarcodeUpdate(barcode);
    }

    @Override
    public void d(d.c.a.c.m.a.a_2<d.c.a.c.m.f.a> aVar, d.c.a.c.m.f.a item) {
        //This will make the barcode been drawn
        this.overlay.add(this.graphic);
        // The graphic is added before its barcode is set: draw skips while barcode is null, and
        // setBarcode then calls redraw.
        this.graphic.setBarcode(item);
    }

    public interface BarcodeUpdateListener {
        void onBarcodeUpdate(d.c.a.c.m.f.a barcode);
    }
}
