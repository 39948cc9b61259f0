/*
 * Follows one barcode through the detector's lifecycle. A new item is reported to the hosting
 * context, which must implement BarcodeUpdateListener. Each update adds the graphic to the overlay
 * and hands it the latest barcode. The graphic is removed when the item goes missing or tracking
 * ends.
 */
package com.soltavia.apiarybook.barcode;

import android.content.Context;

import com.soltavia.apiarybook.camera.GraphicOverlay;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeTracker extends Tracker<Barcode> {
    private GraphicOverlay<BarcodeGraphic> overlay;
    private BarcodeGraphic graphic;
    private BarcodeUpdateListener listener;

    BarcodeTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, Context context) {
        this.overlay = overlay;
        this.graphic = graphic;
        // Any context that isn't a listener makes construction fail with a RuntimeException, so
        // the factory only works from a host that implements the interface.
        if (context instanceof BarcodeUpdateListener) {
            this.listener = (BarcodeUpdateListener)context;
        } else {
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        }
    }

    @Override
    public void onDone() {
        this.overlay.remove(this.graphic);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> aVar) {
        this.overlay.remove(this.graphic);
    }

    @Override
    public void onNewItem(int id, Barcode barcode) {
        this.graphic.setId(id);
        this.listener.onBarcodeUpdate(barcode);
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> aVar, Barcode item) {
        //This will make the barcode been drawn
        this.overlay.add(this.graphic);
        this.graphic.setBarcode(item);
    }

    /**
     * Implemented by the hosting context to receive each newly tracked barcode.
     */
    public interface BarcodeUpdateListener {
        void onBarcodeUpdate(Barcode barcode);
    }
}
