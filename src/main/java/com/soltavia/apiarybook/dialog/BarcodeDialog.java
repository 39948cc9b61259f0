/*
 * Shows a QR code for the text in the "code" argument, with that text in an info line, and lets
 * the user share it as a JPEG or print it. onCreate reads the code and the hive number, and
 * onCreateDialog encodes the code into a bitmap kept in the bitmap field. The Share and Print
 * buttons both use that field and do nothing while it is null, which is the case after a failed
 * encoding. Sharing first writes the image into a qrcodes folder in the app cache and passes it on
 * through a FileProvider URI, and printing hands it to the system print framework. The hive number
 * names both the saved file and the print job.
 */
package com.soltavia.apiarybook.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import com.soltavia.apiarybook.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

public class BarcodeDialog extends androidx.fragment.app.DialogFragment {

    private TextView infoText;
    private ImageView barcodeImage;

    private String hiveNo;
    private String code;
    /**
     * Null until createQrBitmap succeeds in onCreateDialog; shareBarcode and printBarcode both
     * rely on the click handlers checking it.
     */
    private Bitmap bitmap = null;

    /**
     * Any exception from encoding or from converting the matrix is caught: an error toast is shown
     * and null is returned, so the dialog still opens, just without an image.
     */
    private Bitmap createQrBitmap(String barcodeText) {
        Bitmap bitmap = null;
        try {
            QRCodeWriter writer = new QRCodeWriter();
            // 800 by 800 is the requested size; toBitmap uses whatever width and height the
            // returned matrix has.
            BitMatrix bitMatrix = writer.encode(barcodeText, BarcodeFormat.QR_CODE, 800, 800);
            bitmap = toBitmap(bitMatrix);

        } catch (Exception error) {
            Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
        return bitmap;
    }

    private void onShareClicked(DialogInterface dialog, int which) {
        if (bitmap != null) {
            shareBarcode();
        }
    }

    private void onPrintClicked(DialogInterface dialog, int which) {
        if (bitmap != null) {
            printBarcode();
        }
    }

    private void printBarcode() {
        if (PrintHelper.systemSupportsPrint()) {
            PrintHelper printHelper = new PrintHelper(getActivity());
            // scale the image to fit the page
            printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            // The job name is built from the hive number, so hive "12" prints as "QR_12".
            printHelper.printBitmap("QR_" + hiveNo, bitmap);
        } else {
            // Reached when systemSupportsPrint reports that the platform has no print support; the
            // user gets a message and nothing is printed.
            Toast.makeText(getActivity(), getString(R.string.print_kitkat), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns null when the qrcodes folder cannot be made or the write fails. FileOutputStream
     * replaces an existing file, so hive "12" always reuses qrcodes/QR_12.jpg and each hive number
     * keeps one file.
     */
    private File saveBitmapToCache(Bitmap finalBitmap) {
        File cache = new File(getActivity().getCacheDir(), "qrcodes");
        if (!cache.exists()) {
            if (!cache.mkdirs()) {
                Log.d("BarcodeDialog", "failed to create directory");
                return null;
            }
        }

        String fileName = cache.getPath() + File.separator + "QR_" + hiveNo + ".jpg";
        File image = new File(fileName);

        try (FileOutputStream outStream = new FileOutputStream(image)) {
            // 100 asks for the highest JPEG quality. JPEG has no alpha channel, which does not
            // matter for an opaque black and white image.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (Exception error) {
            image = null;
        }

        return image;
    }

    private void shareBarcode() {
        File image = saveBitmapToCache(bitmap);
        if (image != null) {
            // The authority string must match a FileProvider declared for the app, and that
            // provider must cover the cache folder; otherwise getUriForFile throws
            // IllegalArgumentException.
            Uri uriForImage = FileProvider.getUriForFile(getActivity(), "com.soltavia.apiarybook.fileprovider", image);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setDataAndType(uriForImage, "image/jpeg");
            // The file sits in private app storage, so the receiving app can only read it through
            // this temporary grant on the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uriForImage);
            Intent chooser = Intent.createChooser(shareIntent, getText(R.string.share_to));
            startActivity(chooser);
        } else {
            Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Copies the matrix one pixel at a time: set cells become black and unset cells white. RGB_565
     * needs no alpha and uses two bytes per pixel.
     */
    private Bitmap toBitmap(BitMatrix matrix) {
        int height = matrix.getHeight();
        int width = matrix.getWidth();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bmp;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // With cancelable off, back presses and taps outside do not close the dialog; only the
        // three buttons do.
        setCancelable(false);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_barcode, null);
        infoText = (TextView) view.findViewById(R.id.barcode_info_TextView);
        barcodeImage = (ImageView) view.findViewById(R.id.barcode_ImageView);

        // The barcode_info resource is a format string, and the code text fills its placeholder.
        String barcodeInfo = String.format(getString(R.string.barcode_info), code);
        infoText.setText(barcodeInfo);

        // Encoded again each time the dialog is built, for example after the fragment is
        // recreated, because the bitmap is not saved in any state.
        bitmap = createQrBitmap(code);
        if (bitmap != null) {
            barcodeImage.setImageBitmap(bitmap);
        }

        builder.setView(view);
        builder.setTitle(R.string.action_barcode);
        builder.setIcon(R.drawable.ic_barcode);
        builder.setPositiveButton(R.string.action_share, (dialog, which) -> onShareClicked(dialog, which));
        builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> { });
        builder.setNeutralButton(getString(R.string.action_print), (dialog, which) -> onPrintClicked(dialog, which));

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments both code and hiveNo stay null.
        if (getArguments()!= null) {
            code = getArguments().getString("code");
            hiveNo = getArguments().getString("hiveno");
        }
    }
}
