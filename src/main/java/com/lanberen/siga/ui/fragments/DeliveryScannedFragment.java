/*
 * Completes a delivery record for the document chosen on the previous screen. It shows the ID and
 * the current time, takes a status from a spinner and, for status position 1, a reason or free
 * text. Up to four extra photos can be attached through the camera. Save checks the input, takes
 * the last known location, builds a Record with all image paths, stores it through
 * ReactiveRecordDao and sends it through SigaRestApi, all behind a progress dialog. On success or
 * error, it returns to DeliveryFragment. The attached photo paths and the camera capture file are
 * kept across recreation.
 */
package com.lanberen.siga.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanberen.siga.R;
import com.lanberen.siga.api.SigaRestApi;
import com.lanberen.siga.async.LocationService;
import com.lanberen.siga.model.LocationEvent;
import com.lanberen.siga.model.Record;
import com.lanberen.siga.persistance.dao.ReactiveRecordDao;
import com.lanberen.siga.ui.adapters.ImageAttachedAdapter;
import com.lanberen.siga.util.FileManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DeliveryScannedFragment extends Fragment {
    private ScrollView scrollView;
    /**
     * The progress dialog and the subscription of a save in progress; onDestroy uses both to end
     * that save.
     */
    private ProgressDialog dialog;
    private Subscription saving;
    private Spinner statusSpinner;
    private EditText incompleteText;
    private Spinner incompleteSpinner;
    /**
     * Shared-storage file the camera writes each attached photo into, before it is copied to
     * private storage.
     */
    private File publicImage;

    /**
     * photosPaths holds the attached photos, is handed to the adapter and written to the saved
     * state. documentsPaths holds the single document photo from the previous screen, if there was
     * one.
     */
    private ArrayList<String> photosPaths;
    private ArrayList<String> documentsPaths;
    private ImageAttachedAdapter imageAttachedAdapter;

    /**
     * status is the position selected in statusSpinner. Position 0 skips the reason check in
     * isValid, and the record stores the value as a string.
     */
    private int status;
    private String signatureImagePath;
    private String observation;
    private String documentID;
    private String signatureResponsibleName;

    /**
     * Request code for the camera capture of an attached photo.
     */
    private int ATTACHMENT_PHOTO_CODE = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_delivery_scanned, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Typeface lightCondTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/VarelaRound-Regular.ttf");
        Typeface titilliumRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Titillium-Regular.otf");

        ((TextView) view.findViewById(R.id.document_text)).setTypeface(lightCondTypeface);
        ((TextView) view.findViewById(R.id.date_text)).setTypeface(lightCondTypeface);
        ((TextView) view.findViewById(R.id.status_text)).setTypeface(lightCondTypeface);

        // The arguments set by DeliveryScanFragment are required here; without them getArguments
        // returns null and this line throws.
        documentID = getArguments().getString("DOCUMENT_ID");
        documentsPaths = new ArrayList<>();
        photosPaths = new ArrayList<>();
        if (savedInstanceState != null) {
            // A recreated screen, e.g. while the camera app was in front, keeps the photos
            // attached and the capture file that the camera writes.
            photosPaths = savedInstanceState.getStringArrayList("photosPaths");
            publicImage = (File) savedInstanceState.getSerializable("publicImage");
        }

        String documentImagePath = getArguments().getString("DOCUMENT_IMAGE_PATH");

        // The document photo is optional, so documentsPaths holds either nothing or one path.
        if (documentImagePath != null) {
            documentsPaths.add(documentImagePath);
        }

        signatureImagePath = getArguments().getString("SIGNATURE_IMAGE_PATH");
        signatureResponsibleName = getArguments().getString("responsibleName");

        TextView documentIdView = view.findViewById(R.id.document);
        documentIdView.setText(documentID);
        documentIdView.setTypeface(titilliumRegular);

        TextView dateView = view.findViewById(R.id.date);
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // The time shown is when the screen was built; the record's generated time is taken later,
        // at save.
        dateView.setText(formatter.format(new Date()));
        dateView.setTypeface(titilliumRegular);

        Button saveButton = view.findViewById(R.id.save_button);
        saveButton.setTypeface(lightCondTypeface);
        saveButton.setOnClickListener(this::save);

        Button cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setTypeface(lightCondTypeface);
        // Cancel drops everything entered here and goes back to DeliveryFragment without saving.
        cancelButton.setOnClickListener(v -> {
            DeliveryFragment deliveryFragment = new DeliveryFragment();
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, deliveryFragment).commit();
        });

        incompleteText = view.findViewById(R.id.incomplete_text);
        incompleteText.setTypeface(titilliumRegular);
        // Any key press in the text clears the validation error set by isValid and lets the key
        // through.
        incompleteText.setOnKeyListener((v, keyCode, event) -> {
            incompleteText.setError(null);
            return false;
        });

        /**
         * Spinner of reason
         */
        incompleteSpinner = view.findViewById(R.id.incomplete_spinner);
        incompleteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The free-text field appears only when the status is at position 1 and the chosen
                // reason is the last entry of the delivery_status_incomplete array. Any other
                // choice hides it.
                if (statusSpinner.getSelectedItemId() == 1     &&  incompleteSpinner.getSelectedItemId() == getResources().getStringArray(R.array.delivery_status_incomplete).length-1)
                    incompleteText.setVisibility(View.VISIBLE);
                else
                    incompleteText.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        /**
         * Spinner of record status
         */
        statusSpinner = view.findViewById(R.id.status_spinner);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 shows the reason spinner, and shows the text too when reason id 6 is
                // already selected. Any other position hides both.
                status = position;
                if (position == 1) {
                    incompleteSpinner.setVisibility(View.VISIBLE);
                    if (incompleteSpinner.getSelectedItemId() == 6)
                        incompleteText.setVisibility(View.VISIBLE);

                } else {
                    incompleteSpinner.setVisibility(View.GONE);
                    incompleteText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        view.findViewById(R.id.add_photo).setOnClickListener(v -> {
            // At most four attached photos: with four already in the list, a toast is shown
            // instead of the camera.
            if (photosPaths.size() < 4) {
                takePhoto();
            } else {
                Toast.makeText(getContext(), R.string.delivery_message_number_image_exceeded, Toast.LENGTH_SHORT).show();
            }

        });

        scrollView = view.findViewById(R.id.scrollView);
        // The adapter shows the list of attached photos in a horizontal row.
        imageAttachedAdapter = new ImageAttachedAdapter(getContext(), photosPaths, 1);
        RecyclerView photosAttachedView = view.findViewById(R.id.photos_attached);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        photosAttachedView.setLayoutManager(layoutManager);
        photosAttachedView.setAdapter(imageAttachedAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("photosPaths", photosPaths);
        outState.putSerializable("publicImage", publicImage);
    }

    private boolean isApi30OrHigher() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R;
    }

    /**
     * Same capture location as the document photo on the previous screen: a fixed name in shared
     * storage, replaced on each capture.
     */
    private void takePhoto() {
        if (isApi30OrHigher()) {
            publicImage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "record.png");
        } else {
            publicImage = new File(Environment.getExternalStorageDirectory(), "document.png");
        }

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri photoURI = FileProvider.getUriForFile(getContext(), "com.lanberen.siga.provider", publicImage);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        startActivityForResult(cameraIntent, ATTACHMENT_PHOTO_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == ATTACHMENT_PHOTO_CODE && resultCode == Activity.RESULT_OK) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy_hh:mm:ss");
            ContextWrapper cw = new ContextWrapper(getActivity().getApplicationContext());
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            // The number of photos held before this one goes into the name, so the first photo
            // gets _0 and the second _1. Two photos taken in the same second thus get different
            // names.
            int photos = imageAttachedAdapter.imagesPaths != null ? imageAttachedAdapter.imagesPaths.size() : 0;
            File file = new File(directory, "document_" + formatter.format(new Date()) + "_" + photos + ".png");
            try {
                FileManager.copyFile(publicImage, file);
            } catch (IOException e) {
                Toast.makeText(getActivity(), getString(R.string.delivery_error_reading_file), Toast.LENGTH_SHORT).show();
                // On a failed copy, the capture file stays and no photo is added.
                return;
            }

            publicImage.delete();
            // The new private path goes to the adapter, and the scroll view moves to the bottom to
            // show it.
            imageAttachedAdapter.addPath(file.getAbsolutePath());
            scrollView.fullScroll(View.FOCUS_DOWN);
        }
    }

    /**
     * Sets observation as a side effect, and returns false only in one case: status is not 0,
     * reason position 6 is selected, and the text is empty. With reason 6 the text is stored in
     * upper case; other reasons store the chosen item's text. With status 0, observation is left
     * as it was.
     */
    private boolean isValid() {
        if (status != 0) {
            if (incompleteSpinner.getSelectedItemPosition() == 6) {
                if (incompleteText.getText().toString().equals("")) {
                    incompleteText.setError(getString(R.string.delivery_validation_error));
                    return false;
                } else {
                    observation = incompleteText.getText().toString().toUpperCase();
                }
            } else {
                observation = incompleteSpinner.getSelectedItem().toString();
            }
        }
        return true;
    }

    /**
     * Each record gets a new random UUID, the fixed type "ENTREGA", and the current time in
     * milliseconds. It also gets the status position as a string, the status label in upper case,
     * and the location wrapped in a LocationEvent.
     */
    private Record buildRecord(Location location) {
        return new Record.Builder()
                .id(UUID.randomUUID())
                .documentId(documentID)
                .type("ENTREGA")
                .generated(System.currentTimeMillis())
                .status(String.valueOf(status))
                .statusText(statusSpinner.getSelectedItem().toString().toUpperCase())
                .observation(observation)
                .location(new LocationEvent(location))
                .documentImages(documentsPaths)
                .signatureImage(signatureImagePath)
                .signatureResponsibleName(signatureResponsibleName)
                .attachmentImages(photosPaths)
                .build();
    }

    /**
     * The chain runs like this: the last location becomes a Record, and the Record is stored
     * through the DAO. The stored record is then sent to the API, and its send status is saved as
     * 2 when a response arrives or 3 on an error. The work runs on the io scheduler, and the
     * results are handled on the main thread. If validation fails, nothing is sent and no dialog
     * appears.
     */
    private void save(View v) {
        if (isValid()) {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getResources().getString(R.string.sending_record_message));
            // Not cancelable, so the dialog stays up until the result handlers or onDestroy
            // dismiss it.
            dialog.setCancelable(false);
            dialog.show();

            saving = new LocationService(getContext())
                    .getLastLocation()
                    .map(this::buildRecord)
                    .flatMap(record -> ReactiveRecordDao.createRecord(record.getId(), record, getContext()))
                    .flatMap(record -> SigaRestApi.createRecord(record, getContext())
                            .doOnNext(response -> ReactiveRecordDao.storeSendStatus(record, 2, getContext()))
                            .doOnError(throwable -> ReactiveRecordDao.storeSendStatus(record, 3, getContext())))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        // Success and error both leave for DeliveryFragment and close the dialog;
                        // an error also says that sending failed. A non-2xx response is only
                        // printed.
                        System.out.println(response.getStatusCode());
                        if (response.getStatusCode().is2xxSuccessful()) {
                            System.out.println(response.getBody());
                        }

                        DeliveryFragment deliveryFragment = new DeliveryFragment();
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, deliveryFragment).commit();
                        dialog.dismiss();
                    }, throwable -> {
                        // The error is printed, a toast is shown, and the screen still returns to
                        // DeliveryFragment. By then the record may already be stored locally with
                        // send status 3.
                        throwable.printStackTrace();
                        Toast.makeText(getActivity(), R.string.delivery_error_title, Toast.LENGTH_SHORT).show();

                        DeliveryFragment deliveryFragment = new DeliveryFragment();
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, deliveryFragment).commit();
                        dialog.dismiss();
                    });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A save still running ends with the screen: its answer is not handed on and its dialog
        // is closed.
        if (saving != null) {
            saving.unsubscribe();
            dialog.dismiss();
        }
    }

}
