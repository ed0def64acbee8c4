/*
 * Lets the user replace the profile photo with a camera shot or a gallery pick. It first shows the
 * current photo from the motorist's profile URL; once a picture comes back, the edit controls give
 * way to a confirm panel with the new photo cropped to a circle. Save hands the picture's bytes to
 * the OnUpdateImage listener and closes, while cancel restores the edit controls. Both sources
 * pass a permission check first, and a granted request resumes the same action in
 * onRequestPermissionsResult.
 */
package com.lanberen.siga.ui.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.lanberen.siga.R;
import com.lanberen.siga.service.UserService;
import com.lanberen.siga.util.ImageUtil;

import java.io.FileNotFoundException;
import java.util.Arrays;

public class EditImageProfileDialog extends DialogFragment {

    /**
     * Codes 1 and 2 tell onRequestPermissionsResult which action to resume; codes 3 and 4 tell
     * onActivityResult which source returned the picture.
     */
    private final int PERMISSION_REQUEST_CAMERA_CODE_OPEN_CAMERA = 1;
    private final int PERMISSION_REQUEST_CAMERA_CODE_OPEN_GALLERY = 2;
    private final int PROFILE_PHOTO_CODE_CAMERA = 3;
    private final int PROFILE_PHOTO_CODE_GALLERY = 4;

    private ImageView editPhotoCamera;
    private ImageView editPhotoGallery;
    private ImageView profilePhoto;
    private ImageView closeFragment;

    private Button cancel;
    private Button save;

    private LinearLayout layoutEdit;
    private LinearLayout layoutConfirmEdit;

    private OnUpdateImage mUpdateImage;
    /**
     * Bytes of the most recently returned picture; null until a camera or gallery result arrives,
     * and passed as is to the listener on save.
     */
    private byte[] imageBytes;

    /**
     * Receives the chosen picture as a byte array when the user presses save.
     */
    public interface OnUpdateImage{
        void onUpdateImage(byte[] image);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the framework (rotation, restored process) without the caller's listener:
        // the dialog closes, and the user opens it again.
        if (mUpdateImage == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_edit_photo_profile, container, false);

        layoutConfirmEdit = view.findViewById(R.id.layout_confirm_edit);

        cancel = view.findViewById(R.id.cancel);
        // The listener runs only on click, after layoutEdit below has been assigned. Cancel
        // reloads the picture named by the "imageName" argument, so the dialog must be created
        // with arguments that hold that string.
        cancel.setOnClickListener(v -> {
            layoutConfirmEdit.setVisibility(View.GONE);
            layoutEdit.setVisibility(View.VISIBLE);
            setImage(getArguments().getString("imageName"));
        });

        save = view.findViewById(R.id.save);
        save.setOnClickListener(v -> {
            updateImage();
            dismiss();
        });

        layoutEdit = view.findViewById(R.id.layout_edit);

        editPhotoCamera = view.findViewById(R.id.edit_photo_camera);
        editPhotoCamera.setOnClickListener(v -> checkCameraPermission(PERMISSION_REQUEST_CAMERA_CODE_OPEN_CAMERA));

        editPhotoGallery = view.findViewById(R.id.edit_photo_gallery);
        editPhotoGallery.setOnClickListener(v -> checkCameraPermission(PERMISSION_REQUEST_CAMERA_CODE_OPEN_GALLERY));

        closeFragment = view.findViewById(R.id.close);
        closeFragment.setOnClickListener(v -> dismiss());

        profilePhoto = view.findViewById(R.id.profile_image);

        // Picasso loads the current profile image into the view in the background while the dialog
        // opens.
        ImageUtil.getPicasso(getActivity())
                .load(UserService.getMotorist(getActivity()).getUrlProfileImage()).into(profilePhoto);

        return view;
    }

    /**
     * Loads a stored PNG by name and shows it cropped to a circle; if no circle bitmap comes back,
     * it starts the camera flow instead. A missing file is only logged, leaving the current photo
     * in place.
     */
    private void setImage(String imageName) {
        try {
            Bitmap imageBitmap = ImageUtil.loadPngFromStorage(getActivity(),imageName);
            Bitmap circleBitmap = ImageUtil.getCircleBitmap(imageBitmap);
            if(circleBitmap!=null)
                profilePhoto.setImageBitmap(circleBitmap);
            else
                checkCameraPermission(PERMISSION_REQUEST_CAMERA_CODE_OPEN_CAMERA);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setOnUpdateImage(OnUpdateImage value){
        mUpdateImage = value;
    }

    private void updateImage(){
        mUpdateImage.onUpdateImage(imageBytes);
    }

    /**
     * Builds the permission list, then either requests any missing ones, with requestCode carrying
     * the chosen action, or starts that action at once when all are granted. Example: below API 30
     * with camera granted but storage denied, code 2 requests both, and the gallery opens only
     * after onRequestPermissionsResult sees every result granted.
     */
    private void checkCameraPermission(int requestCode) {
        String[] permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // From API 30 only CAMERA is requested, so the gallery path also waits on camera
        // permission.
        if (isApi30OrHigher()) {
            permissions = new String[]{
                    Manifest.permission.CAMERA, // se elimina el permiso para almacenar
            };
        }

        if(hasNotAllPermissions(permissions)) {
            requestPermissions(permissions, requestCode);
        } else {
            if(requestCode == PERMISSION_REQUEST_CAMERA_CODE_OPEN_CAMERA) {
                openCamera();
            } else if(requestCode == PERMISSION_REQUEST_CAMERA_CODE_OPEN_GALLERY) {
                openGallery();
            }
        }
    }

    private boolean isApi30OrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    private boolean hasNotAllPermissions(String[] permissions) {
        // True if any listed permission is not granted; an empty array gives false.
        return Arrays.stream(permissions).anyMatch(permission ->
                ActivityCompat.checkSelfPermission(getActivity(), permission)
                        != PackageManager.PERMISSION_GRANTED);
    }

    private void openCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no output URI set, the camera app returns a small thumbnail bitmap in the "data"
        // extra, which onActivityResult reads.
        startActivityForResult(intent, PROFILE_PHOTO_CODE_CAMERA);
    }

    private void openGallery(){
        Intent intent = new Intent(Intent.ACTION_PICK);
        // ACTION_PICK with an image MIME type returns the chosen item's content URI as the
        // result's data.
        intent.setType("image/*");
        startActivityForResult(intent, PROFILE_PHOTO_CODE_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, such as the user backing out, leaves the dialog as it
        // was.
        if(resultCode == Activity.RESULT_OK) {
            layoutEdit.setVisibility(View.GONE);
            layoutConfirmEdit.setVisibility(View.VISIBLE);

            if(requestCode == PROFILE_PHOTO_CODE_CAMERA) {
                // Get photos from Camera
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                // The preview shows the circle crop, while imageBytes keeps the full uncropped
                // bitmap.
                profilePhoto.setImageBitmap(ImageUtil.getCircleBitmap(bitmap));
                imageBytes = ImageUtil.getByteArrayFromBitmap(bitmap);
            } else if(requestCode == PROFILE_PHOTO_CODE_GALLERY) {
                // Get photos from Gallery
                try {
                    // The gallery returns a content URI, not a file path, so the image is read
                    // through the content resolver; a FileNotFoundException is logged and leaves
                    // imageBytes unchanged.
                    Bitmap bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(data.getData()));
                    profilePhoto.setImageBitmap(ImageUtil.getCircleBitmap(bitmap));
                    imageBytes = ImageUtil.getByteArrayFromBitmap(bitmap);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Resumes the action tied to the request code only when every requested permission was
        // granted; an empty result, as when the request is interrupted, does nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA_CODE_OPEN_CAMERA:
                if (grantResults.length > 0 && Arrays.stream(grantResults).allMatch(value -> value == PackageManager.PERMISSION_GRANTED))
                    openCamera();
                break;
            case PERMISSION_REQUEST_CAMERA_CODE_OPEN_GALLERY:
                if (grantResults.length > 0 && Arrays.stream(grantResults).allMatch(value -> value == PackageManager.PERMISSION_GRANTED))
                    openGallery();
                break;
        }
    }
}
