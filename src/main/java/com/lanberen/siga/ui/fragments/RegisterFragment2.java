/*
 * Collects the second registration step: an identity document number, the issuing country from a
 * spinner, and a photo of the document taken with the camera app. Tapping the image asks for
 * camera permission if needed and then starts the capture; the returned thumbnail is shown and
 * written to a temporary file. If permission is refused, a snackbar offers to open the app's
 * settings, and coming back from there repeats the permission check. validate requires both the
 * photo and the number, plus a passing CPF check when the country maps to "br". updateUser copies
 * the entries into a Motorist.
 */
package com.lanberen.siga.ui.fragments;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_OK;
import static android.provider.MediaStore.ACTION_IMAGE_CAPTURE;
import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.util.FileManager;
import com.lanberen.siga.util.FontManager;
import com.lanberen.siga.util.ImageUtil;
import com.lanberen.siga.util.StringUtil;
import com.lanberen.siga.util.UiUtil;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class RegisterFragment2 extends Fragment {

    private EditText documentID;
    private Spinner countrySpinner;
    private ImageView docImageButton;
    /**
     * Request code for the capture. It has the same value, 1, as the permission request code,
     * which does not clash because activity results and permission results arrive through separate
     * callbacks.
     */
    private int DOCUMENT_PHOTO_CODE = 1;
    private TextView documentError;
    private final int PERMISSION_REQUEST_CAMERA_CODE = 1;
    /**
     * Request code for the settings screen, which onActivityResult tells apart from the capture.
     */
    private final int REQUEST_APP_SETTINGS = 2;
    private Snackbar messagePermssionDeniedSnack;
    /**
     * Temporary file holding the captured photo. It is null until a capture has been written, and
     * validate treats null as no photo.
     */
    private File documentImageTemp;
    private final String documentImageTempPath = "documentImageTemp";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register2, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Typeface opensansRegular = FontManager.getTypeface(getActivity(), "fonts/OpenSans-Regular.ttf");

        ((TextView) view.findViewById(R.id.title)).setTypeface(opensansRegular);
        documentID = view.findViewById(R.id.document_id);
        documentID.setTypeface(opensansRegular);
        documentError = view.findViewById(R.id.register_document_errorText);
        docImageButton = view.findViewById(R.id.register_document_imageButton);
        docImageButton.setOnClickListener(v -> checkCameraPermission());
        countrySpinner = view.findViewById(R.id.country);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_black_text, getActivity().getResources().getStringArray(R.array.countries));
        countrySpinner.setAdapter(arrayAdapter);

        // Built once here and reused for every denial, so onRequestPermissionsResult can dismiss
        // it if it is still shown.
        messagePermssionDeniedSnack = UiUtil.makeSnack(getResources().getString(R.string.text_snack_permission_camera_denied), view)
        .setAction(R.string.settings_title, v -> {
            // Open Setting screen to update settings.
            startActivityForResult(new Intent(ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getActivity().getPackageName())), REQUEST_APP_SETTINGS);
        });
        messagePermssionDeniedSnack.setDuration(Snackbar.LENGTH_LONG);
    }

    private void openCamera() {
        Intent takePictureIntent = new Intent(ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, DOCUMENT_PHOTO_CODE);
    }

    private void checkCameraPermission() {
            // Below API 30 the request also includes writing to external storage. From API 30
            // (VERSION_CODES.R) only the camera permission is asked for.
            String[] cameraPermissions = new String[]{CAMERA, WRITE_EXTERNAL_STORAGE};

            if (isApi30OrHigher())
                cameraPermissions = new String[]{CAMERA};

            // Opens the camera directly only when every permission in the list is already granted.
            if (hasNotAllPermissions(cameraPermissions)) {
                requestPermissions(cameraPermissions, PERMISSION_REQUEST_CAMERA_CODE);
            } else
                openCamera();
    }

    private boolean isApi30OrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    private boolean hasNotAllPermissions (String[] permissions) {
        // Returns true as soon as any listed permission is not granted.
        return Arrays.stream(permissions)
                .anyMatch(p -> ActivityCompat.checkSelfPermission(getActivity(), p) != PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA_CODE:
                // An empty result array means the request was interrupted. allMatch would return
                // true for it, hence the length check. Any single denial shows the snackbar.
                if (grantResults.length > 0 && Arrays.stream(grantResults).allMatch(gR -> gR == PackageManager.PERMISSION_GRANTED)) {
                    if (messagePermssionDeniedSnack.isShown())
                        messagePermssionDeniedSnack.dismiss();
                    openCamera();
                } else {
                    messagePermssionDeniedSnack.show();
                }
        }
    }

    /**
     * Runs every check and returns false on any failure. Example: the country BRASIL with a number
     * that StringUtil.CPFIsValid rejects gives the document-id error even when a photo exists.
     * Errors are cleared only when every check passes.
     */
    public boolean validate() {
        boolean isValid = true;

        if(documentImageTemp == null) {
            documentError.setVisibility(View.VISIBLE);
            isValid = false;
        }

        if(documentID.getText().toString().trim().length() == 0) {
            documentID.setError(getResources().getString(R.string.valid_invalid_required));
            documentID.requestFocus();
            isValid = false;
        }

        // Only entries that map to "br" get the CPF check; for the other listed countries any
        // non-blank number passes.
        if (getCountryCode(countrySpinner.getSelectedItem().toString()).equals("br") && !StringUtil.CPFIsValid(documentID.getText().toString().trim())) {
            isValid = false;
            documentID.setError(getResources().getString(R.string.error_documentId_message));
            documentID.requestFocus();
        }

        if(isValid) {
            // GONE removes the error text from the layout, while a successful capture only makes
            // it INVISIBLE and keeps its space.
            documentError.setVisibility(View.GONE);
            documentID.setError(null);
        }
        return isValid;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap imageBitmap;

        if (requestCode == DOCUMENT_PHOTO_CODE && resultCode == RESULT_OK) {
            // Without an output location, the camera app returns a thumbnail bitmap in the "data"
            // extra, and that thumbnail is what gets shown and saved.
            Bundle extras = data.getExtras();
            imageBitmap = (Bitmap) extras.get("data");
            docImageButton.setImageBitmap(imageBitmap);

            try {
                // createTempFile puts the file in the default temporary directory with this prefix
                // and a ".tmp" suffix. If writing fails, the exception is only printed and
                // documentImageTemp keeps its earlier value, which is null on the first attempt,
                // so validate still reports a missing photo.
                documentImageTemp = FileManager.writeFileFromByteArray(ImageUtil.getByteArrayFromBitmap(imageBitmap), File.createTempFile(documentImageTempPath, ".tmp"));
            } catch (IOException e) {
                e.printStackTrace();
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            imageBitmap.compress(Bitmap.CompressFormat.PNG, 0, bytes);

            documentError.setVisibility(View.INVISIBLE);
        } else if (requestCode == REQUEST_APP_SETTINGS) {
            // Coming back from the settings screen runs the permission check again, which either
            // opens the camera or asks again.
            checkCameraPermission();
        }
    }

    /**
     * Each call gives the document image a new random UUID, so two calls produce two different ids
     * for the same file. The country is null for a spinner entry that getCountryCode does not
     * list.
     */
    public void updateUser(Motorist user) {
        user.setDocumentId(documentID.getText().toString());
        user.setDocumentImage(UUID.randomUUID());
        user.setDocumentImageFile(documentImageTemp);
        user.setCountry(getCountryCode(countrySpinner.getSelectedItem().toString()));
    }

    /**
     * Matches the exact upper-case spinner labels. Any other label, including one in a different
     * case, gives null.
     */
    private String getCountryCode(String selected) {
        switch (selected) {
            case "UNITED STATES OF AMERICA":
                return "us";
            case "BRASIL":
                return "br";
            case "AUSTRALIA":
                return "au";
            default:
                return null;
        }
    }
}
