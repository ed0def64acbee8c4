/*
 * Scans barcodes with a ZBarScannerView and returns a read only once the same content has been
 * decoded three times in a row, with an on-screen countdown of the matches still needed. On
 * acceptance, the content is parsed as a Uri, set as the data of the result Intent with RESULT_OK,
 * and the activity finishes. Otherwise the camera preview is resumed after a short delay for the
 * next read. The camera runs only between onResume and onPause, and the result handler is
 * registered before the camera starts.
 */
package com.lanberen.siga.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanberen.siga.R;
import com.lanberen.siga.util.FontManager;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class ZbarBarcodeScanner extends AppCompatActivity implements ZBarScannerView.ResultHandler {
    private ZBarScannerView mScannerView;
    private RelativeLayout countDownLayout;
    private TextView countDownTextView;
    /**
     * Consecutive identical reads collected so far. It is cleared whenever a different content
     * arrives.
     */
    private List<String> barcodes = new ArrayList<>();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_zbar_scanner);

        ViewGroup contentFrame = findViewById(R.id.content_frame);
        contentFrame.addView(mScannerView = new ZBarScannerView(this));

        countDownLayout = findViewById(R.id.countdown_layout);
        countDownLayout.setVisibility(View.INVISIBLE);

        countDownTextView = findViewById(R.id.count_textView);
        countDownTextView.setTypeface(FontManager.getTypeface(this, "fonts/OpenSans-Regular.ttf"));
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result result) {
        try {
            // 3 is the number of consecutive matching reads required before the content is
            // returned.
            if(acceptBarcode(result.getContents(),3)){
                Intent i = new Intent();
                i.setData(Uri.parse(result.getContents()));

                setResult(RESULT_OK, i);

                finish();
            }else{
                // Wait briefly before resuming the preview for the next read.
                Handler handler = new Handler();
                // After 800 ms, resumeCameraPreview hands frames back to this handler for the next
                // read.
                handler.postDelayed(() -> {
                    mScannerView.resumeCameraPreview(ZbarBarcodeScanner.this);
                }, 800);
            }
        } catch (Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * With count 3 and reads A, A, A, the countdown shows 3, 2, 1, and the third call returns
     * true. A read of B after A shows 3 again and restarts the list with B alone.
     */
    private boolean acceptBarcode(String barcode, int count) {
        boolean result = false;

        if(barcodes.size() == 0){
            barcodes.add(barcode);
            countDownTextView.setText(String.valueOf(count));
            countDownLayout.setVisibility(View.VISIBLE);
        } else{
            if(allMatch(barcodes, barcode)){
                countDownTextView.setText(String.valueOf(count - barcodes.size()));
            }else{
                countDownTextView.setText(String.valueOf(count));
                barcodes.clear();
            }
            barcodes.add(barcode);
        }

        if(count == barcodes.size()){
            result = true;
        }

        return result;
    }

    /**
     * Returns true for an empty list, but acceptBarcode calls it only once the list holds at least
     * one entry.
     */
    private boolean allMatch(List<String> barcodes, String value) {
        for (String barcode : barcodes)
            if (!barcode.equals(value))
                return false;
        return true;
    }
}
