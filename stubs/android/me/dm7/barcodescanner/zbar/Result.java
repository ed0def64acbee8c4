// Stand-in for the ZBar camera barcode scanner view: no camera; a read is a call of the result handler.
package me.dm7.barcodescanner.zbar;

/**
 * One read barcode: its contents.
 */
public class Result {

    private String contents;

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }
}
