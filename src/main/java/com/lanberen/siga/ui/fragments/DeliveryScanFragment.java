/*
 * Collects the ID of a delivery document, typed in or read by a barcode scanner, then optionally a
 * camera photo of the document and a signature, and hands these on to DeliveryScannedFragment.
 * Continue starts a chain of steps. The camera permission check leads to the document photo. Its
 * result in onActivityResult leads to the signature, and the signature's result leads to
 * startScannedActivity. Any step left unchecked is skipped. The fields documentID,
 * documentImagePath and publicImage carry the chain between steps and are written to the saved
 * state, so a screen rebuilt while another app is in front can go on.
 */
package com.lanberen.siga.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Subscriber;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.ui.activities.CaptureSignature;
import com.lanberen.siga.ui.activities.ZbarBarcodeScanner;
import com.lanberen.siga.util.FileManager;
import com.lanberen.siga.util.FontManager;
import com.lanberen.siga.util.UiUtil;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DeliveryScanFragment extends Fragment implements View.OnTouchListener{
    private EditText documentText;
    private TextView barcodeIcon;
    private Button continueButton;
    private RelativeLayout scanButton;
    private CheckBox documentCheckBox;
    private CheckBox signatureCheckBox;

    /**
     * Built once in onViewCreated and shown whenever a permission request comes back denied. Its
     * action opens this app's system settings page, where camera access can be granted by hand.
     */
    private Snackbar messagePermssionDeniedSnack;

    /**
     * These four values are filled in as the steps finish and passed unchanged to
     * DeliveryScannedFragment. A step that was skipped leaves its value null.
     */
    private String signatureImagePath;
    private String documentImagePath;
    private String signatureResponsibleName;
    private String documentID;

    /**
     * The shared-storage file the camera app writes the document photo into. It is copied into
     * private storage and deleted once the photo result is OK.
     */
    private File publicImage;

    /**
     * Request codes for startActivityForResult; onActivityResult checks each result against them
     * to pick the next step.
     */
    private int DOCUMENT_PHOTO_CODE = 0;
    private int SIGNATURE_CODE = 1;
    private int BARCODE_SCAN = 3;

    /**
     * Request codes for requestPermissions. The same value also tells checkCameraPermission, and
     * later onRequestPermissionsResult, which action to run once the camera is allowed.
     */
    private final int PERMISSION_REQUEST_CAMERA_CODE_SCANNER = 1;
    private final int PERMISSION_REQUEST_CAMERA_CODE_DOCUMENT = 2;
    private final int REQUEST_APP_SETTINGS = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_delivery_scan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // A recreated screen, e.g. while the camera app was in front, goes on with the same
            // capture file, document ID and document photo.
            publicImage = (File) savedInstanceState.getSerializable("publicImage");
            documentID = savedInstanceState.getString("DOCUMENT_ID");
            documentImagePath = savedInstanceState.getString("DOCUMENT_IMAGE_PATH");
        }
        Typeface titilliumRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Titillium-Regular.otf");
        Typeface fontAwesomeTypeface = FontManager.getTypeface(getActivity(), "fonts/fontawesome-webfont.ttf");

        documentText = view.findViewById(R.id.document_text);
        documentText.setTypeface(titilliumRegular);

        documentCheckBox = view.findViewById(R.id.document_checkBox);
        signatureCheckBox = view.findViewById(R.id.signature_checkBox);

        barcodeIcon = view.findViewById(R.id.barcode_icon);
        FontManager.markAsIconContainer(barcodeIcon, fontAwesomeTypeface);

        // Any touch on the root view reaches onTouch, which clears the error shown on the document
        // field.
        view.setOnTouchListener(this);

        continueButton = view.findViewById(R.id.continue_button);
        continueButton.setTypeface(titilliumRegular);
        // The checks run in this order. With no subscriber stored for the motorist, only a dialog
        // is shown. With an empty ID, the field gets focus and an error. Otherwise the first
        // checked step starts: photo first, then signature, and with neither checked the next
        // screen opens at once.
        continueButton.setOnClickListener(v -> {
            List<Subscriber> subscribers = SharedPreferencesDS.getMotorist(getContext()).getSubscribers();
            if (subscribers == null || subscribers.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_MaterialDialogTheme);
                builder.setTitle(getActivity().getString(R.string.dialog_no_company_associated_title));
                builder.setMessage(getActivity().getString(R.string.dialog_no_company_associated_body));
                AlertDialog dialog = builder.create();
                dialog.show();
            } else if (!documentText.getText().toString().equals("")) {
                documentID = documentText.getText().toString();
                if (documentCheckBox.isChecked()) {
                    checkCameraPermission(PERMISSION_REQUEST_CAMERA_CODE_DOCUMENT);
                } else if (signatureCheckBox.isChecked()) {
                    takeSignature();
                } else {
                    startScannedActivity();
                }
            } else {
                documentText.requestFocus();
                documentText.setError(getString(R.string.delivery_error_document));
            }

        });

        scanButton = view.findViewById(R.id.scan_button);
        // The scanner needs the camera too, so it is opened through the same permission check,
        // with its own action code.
        scanButton.setOnClickListener(v -> {
            checkCameraPermission(PERMISSION_REQUEST_CAMERA_CODE_SCANNER);
        });

        messagePermssionDeniedSnack = UiUtil.makeSnack(getResources().getString(R.string.text_snack_permission_camera_denied), view);

        // A user who denied the camera can grant it from the app details settings page this action
        // opens. The page is started through the activity, not this fragment.
        messagePermssionDeniedSnack.setAction(R.string.settings_title, v -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getActivity().getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivityForResult(intent,REQUEST_APP_SETTINGS);
        });

        messagePermssionDeniedSnack.setDuration(Snackbar.LENGTH_LONG);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("publicImage", publicImage);
        outState.putString("DOCUMENT_ID", documentID);
        outState.putString("DOCUMENT_IMAGE_PATH", documentImagePath);
    }

    /**
     * The scanned code comes back in onActivityResult as the result intent's data, under
     * BARCODE_SCAN.
     */
    private void openScanner() {
        startActivityForResult(new Intent(getActivity(), ZbarBarcodeScanner.class), BARCODE_SCAN);
    }

    /**
     * On API 30 and up only CAMERA is asked for. Below that, writing to external storage is asked
     * for as well, because the capture file is placed there. If any permission is missing, the
     * whole set is requested with the action code, and onRequestPermissionsResult resumes the
     * action. Example: on API 29 with only the camera granted, both permissions are requested
     * again.
     */
    private void checkCameraPermission(int action) {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (isApi30OrHigher()) {
            permissions = new String[]{Manifest.permission.CAMERA};
        }

        if (hasNotAllPermissions(permissions)) {
            requestPermissions(permissions, action);
        } else if (action == PERMISSION_REQUEST_CAMERA_CODE_SCANNER) {
            openScanner();
        } else if (action == PERMISSION_REQUEST_CAMERA_CODE_DOCUMENT) {
            takeDocumentImage();
        }
    }

    private boolean isApi30OrHigher() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R;
    }

    private boolean hasNotAllPermissions(String[] permissions) {
        // True as soon as one permission in the array is not granted; an empty array gives false.
        return Arrays.stream(permissions).anyMatch(permission -> ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA_CODE_SCANNER:
                // Every result must be granted. An empty result array, as when the request is
                // interrupted, counts as a denial and shows the snackbar.
                if (grantResults.length > 0 && Arrays.stream(grantResults).allMatch(permission -> permission == PackageManager.PERMISSION_GRANTED)) {
                    if (messagePermssionDeniedSnack.isShown()) messagePermssionDeniedSnack.dismiss();
                    openScanner();
                } else {
                    messagePermssionDeniedSnack.show();
                }
                break;

            case PERMISSION_REQUEST_CAMERA_CODE_DOCUMENT:
                if (grantResults.length > 0 && Arrays.stream(grantResults).allMatch(permission -> permission == PackageManager.PERMISSION_GRANTED)) {
                    if (messagePermssionDeniedSnack.isShown()) messagePermssionDeniedSnack.dismiss();
                    takeDocumentImage();
                } else {
                    messagePermssionDeniedSnack.show();
                }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i("Delivery Scan Fragment","activity result");
        // The scanned value only fills the text field; the user still taps Continue, which takes
        // the ID from the field.
        if (requestCode == BARCODE_SCAN && resultCode == Activity.RESULT_OK) {
            documentText.setText(intent.getData().toString());
        }

        // Copies the camera output from its shared location into the app-private imageDir, then
        // deletes the shared file. The file name carries a timestamp and the document ID, whose
        // slashes become underscores so that the file stays in imageDir.
        if (requestCode == DOCUMENT_PHOTO_CODE && resultCode == Activity.RESULT_OK) {
            // The name ends with the document ID, so an ID of "AB/12" gives a name ending in
            // "_AB_12.png". The timestamp before it keeps photos of the same ID apart.
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy_hh:mm:ss");
            ContextWrapper cw = new ContextWrapper(getActivity().getApplicationContext());
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File file = new File(directory, "document_" + formatter.format(new Date()) + "_" + documentID.replace('/', '_') + ".png");
            try {
                FileManager.copyFile(publicImage, file);
            } catch (IOException e) {
                Toast.makeText(getActivity(), getString(R.string.delivery_error_reading_file), Toast.LENGTH_SHORT).show();
                // On a failed copy, the capture file is kept and documentImagePath is unchanged.
                // The chain stops here.
                return;
            }
            publicImage.delete();
            documentImagePath = file.getAbsolutePath();

            // After the photo, the signature comes next only if it is checked; otherwise the next
            // screen opens.
            if (signatureCheckBox.isChecked()) {
                takeSignature();
            } else {
                startScannedActivity();
            }
        }

        if (requestCode == SIGNATURE_CODE && resultCode == Activity.RESULT_OK) {
            // CaptureSignature returns the stored signature's path and the name of the person who
            // signed.
            signatureImagePath = intent.getStringExtra("SIGNATURE_IMAGE_PATH");
            signatureResponsibleName = intent.getStringExtra("responsibleName");

            startScannedActivity();
        }

        // This holds for a cancel under any request code, and the chain stops at that step. A
        // later Continue starts again from the first checked step.
        if (resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(getActivity(), getString(R.string.delivery_action_canceled), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        documentText.setError(null);
        // Returning false leaves the touch unconsumed, so the views still handle it as usual.
        return false;
    }

    /**
     * On API 30 and up the capture file is record.png in the public Documents folder; below, it is
     * document.png at the root of external storage. The name is fixed, so each capture replaces
     * the last. The FileProvider authority has to match a provider the app declares, or
     * getUriForFile throws.
     */
    private void takeDocumentImage() {
        if (isApi30OrHigher()) {
            publicImage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "record.png");
        } else {
            publicImage = new File(Environment.getExternalStorageDirectory(), "document.png");
        }

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri photoURI = FileProvider.getUriForFile(getContext(), "com.lanberen.siga.provider", publicImage);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        startActivityForResult(cameraIntent, DOCUMENT_PHOTO_CODE);
    }

    private void takeSignature() {
        Intent intent = new Intent(getActivity(), CaptureSignature.class);
        // The signature screen gets the document ID that was typed in.
        intent.putExtra("DOCUMENT_ID", documentID);
        startActivityForResult(intent, SIGNATURE_CODE);
    }

    /**
     * This fragment is replaced in content_fragment. Values for skipped steps go into the
     * arguments as null, which DeliveryScannedFragment checks for the document photo.
     */
    private void startScannedActivity() {
        DeliveryScannedFragment deliveryScannedFragment = new DeliveryScannedFragment();

        Bundle argumentsBundle = new Bundle();
        argumentsBundle.putString("DOCUMENT_ID", documentID);
        argumentsBundle.putString("DOCUMENT_IMAGE_PATH", documentImagePath);
        argumentsBundle.putString("SIGNATURE_IMAGE_PATH", signatureImagePath);
        argumentsBundle.putString("responsibleName", signatureResponsibleName);
        deliveryScannedFragment.setArguments(argumentsBundle);

        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, deliveryScannedFragment).commit();
    }

}
