/*
 * Collects the profile photo for the third registration step. Tapping the image checks camera
 * permission and starts the camera app. The returned thumbnail is shown and written to a temporary
 * file, which validate requires and updateUser attaches to a Motorist under a new random UUID. If
 * permission is refused, a snackbar offers to open the app's settings screen, launched through the
 * host activity.
 */
package com.lanberen.siga.ui.fragments;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_OK;
import static android.content.Intent.CATEGORY_DEFAULT;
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
import android.widget.ImageView;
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
import com.lanberen.siga.util.UiUtil;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class RegisterFragment3 extends Fragment {

    private ImageView proImageButton;
    private TextView profileError;
    /**
     * Request code for the capture. It equals the permission request code, but the two arrive
     * through separate callbacks.
     */
    private int PROFILE_PHOTO_CODE = 1;
    private final int PERMISSION_REQUEST_CAMERA_CODE = 1;
    private final int REQUEST_APP_SETTINGS = 2;
    private Snackbar messagePermssionDeniedSnack;
    /**
     * Null until a capture has been written; validate reads null as no photo.
     */
    private File profileImageTemp;
    private final String profileImageTempPath = "profileImageTemp";
    /**
     * Most recent captured bitmap, replaced on each successful capture.
     */
    private Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register3, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Typeface opensansRegular = FontManager.getTypeface(getActivity(), "fonts/OpenSans-Regular.ttf");
        ((TextView) view.findViewById(R.id.title)).setTypeface(opensansRegular);
        profileError = view.findViewById(R.id.register_profile_errorText);
        proImageButton = view.findViewById(R.id.register_profile_imageButton);
        proImageButton.setOnClickListener(v -> checkCameraPermission());

        // Built once and reused for every denial, so a later grant can dismiss it if it is still
        // shown.
        messagePermssionDeniedSnack = UiUtil.makeSnack(getResources().getString(R.string.text_snack_permission_camera_denied), view)
                .setAction(R.string.settings_title, v -> {
                    // Open Setting screen to update settings.
                    Intent intent = new Intent(ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getActivity().getPackageName()));
                    // Unlike the capture, which this fragment starts itself, the settings screen
                    // is started through the host activity's startActivityForResult with a
                    // new-task flag.
                    intent.addCategory(CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivityForResult(intent, REQUEST_APP_SETTINGS);
                });
        messagePermssionDeniedSnack.setDuration(Snackbar.LENGTH_LONG);
    }

    private void openCamera() {
        Intent takePictureIntent = new Intent(ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, PROFILE_PHOTO_CODE);
    }

    private void checkCameraPermission() {
        // Below API 30 the request also includes writing to external storage. From API 30 only the
        // camera permission is asked for.
        String[] cameraPermissions = new String[]{CAMERA, WRITE_EXTERNAL_STORAGE};

        if (isApi30OrHigher())
            cameraPermissions = new String[]{CAMERA};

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
                // An empty result array means the request was interrupted, and allMatch would
                // return true for it, hence the length check.
                if (grantResults.length > 0 && Arrays.stream(grantResults).allMatch(gR -> gR == PackageManager.PERMISSION_GRANTED)) {
                    if (messagePermssionDeniedSnack.isShown())
                        messagePermssionDeniedSnack.dismiss();
                    openCamera();
                } else {
                    messagePermssionDeniedSnack.show();
                }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PROFILE_PHOTO_CODE && resultCode == RESULT_OK) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Bundle extras = data.getExtras();
            // The camera app returns only a thumbnail in the "data" extra, since no output
            // location is given.
            bitmap = (Bitmap) extras.get("data");
            proImageButton.setImageBitmap(bitmap);
            try {
                // If writing fails, the exception is only printed and profileImageTemp keeps its
                // earlier value, so validate can still report a missing photo.
                profileImageTemp = FileManager.writeFileFromByteArray(ImageUtil.getByteArrayFromBitmap(bitmap), File.createTempFile(profileImageTempPath, ".tmp"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            profileError.setVisibility(View.INVISIBLE);
        } else if (requestCode == REQUEST_APP_SETTINGS) {
            // A settings result with this code runs the permission check again, which opens the
            // camera or asks again.
            checkCameraPermission();
        }
    }

    /**
     * Each call makes a new random UUID for the profile image, even for the same file.
     */
    public void updateUser(Motorist user) {
        user.setProfileImage(UUID.randomUUID());
        user.setProfileImageFile(profileImageTemp);
    }

    /**
     * Passes only when a photo file exists. On failure the error text is shown; on success it is
     * removed from the layout.
     */
    public boolean validate() {
        boolean isValid = true;

        if(profileImageTemp == null) {
            profileError.setVisibility(View.VISIBLE);
            isValid = false;
        }

        if(isValid)
            profileError.setVisibility(View.GONE);

        return isValid;
    }

}
