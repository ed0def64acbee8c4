/*
 * The activity reads the document id, adds a SignatureView that fills the pad, and wires the
 * clear, cancel and save buttons. Save checks the typed name first, then the strokes, then writes
 * the bitmap to a file before setting RESULT_OK. SignatureView keeps one Path that gathers every
 * stroke until clear resets it.
 */
package com.lanberen.siga.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lanberen.siga.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The receiver of a delivery signs with a finger and the responsible's name is typed. Gets the
 * extra DOCUMENT_ID. Save writes the signature as a PNG into the app-private imageDir and returns
 * RESULT_OK with the extras SIGNATURE_IMAGE_PATH (the file's absolute path) and responsibleName.
 * Cancel or Back returns RESULT_CANCELED.
 */
public class CaptureSignature extends Activity {

    public static final String EXTRA_DOCUMENT_ID = "DOCUMENT_ID";
    public static final String EXTRA_SIGNATURE_IMAGE_PATH = "SIGNATURE_IMAGE_PATH";
    public static final String EXTRA_RESPONSIBLE_NAME = "responsibleName";

    private SignatureView signatureView;
    private EditText responsibleName;
    private String documentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_signature);

        // Used only in the file name; when the extra is missing this is null, and string
        // concatenation writes it as "null".
        documentId = getIntent().getStringExtra(EXTRA_DOCUMENT_ID);

        signatureView = new SignatureView(this);
        FrameLayout pad = findViewById(R.id.signature_pad);
        // MATCH_PARENT makes the view fill the pad, and getBitmap uses the view's size, so the
        // saved image has the pad's size.
        pad.addView(signatureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        responsibleName = findViewById(R.id.responsible_name);

        findViewById(R.id.clear_signature).setOnClickListener(v -> signatureView.clear());
        findViewById(R.id.cancel_signature).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.save_signature).setOnClickListener(v -> save());
    }

    private void save() {
        // Trimming makes a name of only spaces count as empty, so it is rejected.
        String name = responsibleName.getText().toString().trim();
        if (name.isEmpty()) {
            responsibleName.setError(getString(R.string.signature_error_responsible_name));
            return;
        }
        // The name is checked first, so with both missing only the name error shows.
        if (signatureView.isEmpty()) {
            Toast.makeText(this, R.string.signature_error_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // Same folder and naming as the document photo of the delivery.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy_HH:mm:ss");
        File directory = getDir("imageDir", Context.MODE_PRIVATE);
        // The pattern has a resolution of one second, so two saves for the same document within
        // one second build the same name, and FileOutputStream replaces the earlier file.
        File file = new File(directory, "signature_" + formatter.format(new Date()) + "_" + documentId + ".png");
        // try-with-resources closes the stream even when writing fails; after an IOException the
        // activity stays open with no result set.
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            signatureView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Toast.makeText(this, R.string.signature_error_saving, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent result = new Intent();
        result.putExtra(EXTRA_SIGNATURE_IMAGE_PATH, file.getAbsolutePath());
        result.putExtra(EXTRA_RESPONSIBLE_NAME, name);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Draws the strokes of a finger in black on white.
     */
    static class SignatureView extends View {

        /**
         * The stroke width is converted from 3dp to pixels in the constructor; at a display
         * density of 2 this gives 6 px.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Holds every stroke since the last clear, and each ACTION_DOWN starts a new subpath with
         * moveTo.
         */
        private final Path path = new Path();

        SignatureView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, getResources().getDisplayMetrics()));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // Actions other than down and move, including the finger lifting, return false and
            // leave the path unchanged.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(x, y);
                    // A tap without moving leaves a dot.
                    path.lineTo(x + 0.1f, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A move event can batch several earlier points; adding them first makes fast
                    // strokes follow the finger instead of cutting straight chords.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    path.lineTo(x, y);
                    break;
                default:
                    return false;
            }
            // Requests a redraw, so onDraw paints the path as it has grown so far.
            invalidate();
            return true;
        }

        boolean isEmpty() {
            // True only before the first touch or after clear; a single tap makes it false because
            // ACTION_DOWN adds a short line.
            return path.isEmpty();
        }

        void clear() {
            path.reset();
            invalidate();
        }

        /**
         * The signature at the view's size, on white.
         */
        Bitmap getBitmap() {
            // createBitmap rejects a width or height of zero, so each side is at least 1 pixel for
            // a view that has not been laid out yet.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The view's white background does not carry into this new bitmap, so it is filled
            // white before the path is drawn.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }
}
