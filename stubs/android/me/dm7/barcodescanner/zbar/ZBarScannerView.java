// Stand-in for the ZBar camera barcode scanner view: no camera; a read is a call of the result handler.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The scanner's preview area: an empty frame, as there is no camera. A read is whoever calls the
 * result handler's handleResult with a Result.
 */
public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result result);
    }

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
    }

    public void startCamera() {
    }

    public void stopCamera() {
    }

    /**
     * Takes reads again after one was handled, for resultHandler.
     */
    public void resumeCameraPreview(ResultHandler resultHandler) {
    }
}
