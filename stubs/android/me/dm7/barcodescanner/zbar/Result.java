// Stand-in for the ZBar camera barcode scanner view: no camera; a read is a call of the result handler.
package me.dm7.barcodescanner.zbar;

/**
 * One read barcode: its contents and format.
 */
public class Result {

    private String contents;
    private BarcodeFormat barcodeFormat;

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public BarcodeFormat getBarcodeFormat() {
        return barcodeFormat;
    }

    public void setBarcodeFormat(BarcodeFormat barcodeFormat) {
        this.barcodeFormat = barcodeFormat;
    }
}
