// Stand-in for the ZBar camera barcode scanner view: no camera; a read is a call of the result handler.
package me.dm7.barcodescanner.zbar;

/**
 * A kind of barcode.
 */
public final class BarcodeFormat {

    public static final BarcodeFormat NONE = new BarcodeFormat("NONE");
    public static final BarcodeFormat EAN13 = new BarcodeFormat("EAN13");
    public static final BarcodeFormat CODE128 = new BarcodeFormat("CODE128");
    public static final BarcodeFormat QRCODE = new BarcodeFormat("QRCODE");

    private final String name;

    private BarcodeFormat(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
