/*
 * Lets a motorist edit their stored profile and send only the changed fields to the server.
 * onCreate loads the motorist from SharedPreferencesDS, fills the form, and wires the phone
 * dialog, the image pickers and the update button. The update handler compares each field with a
 * freshly reloaded copy and builds a partial Motorist holding just the differences, while
 * mirroring them onto the local copy. updateMotoristProfile then sends that model with any picked
 * image files and, on an OK response, saves the local copy and finishes with result code
 * UPDATE_PROFILE. The two temp-file fields are shared between the image callback and the update
 * path.
 */
package com.lanberen.siga.ui.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanberen.siga.R;
import com.lanberen.siga.api.SigaRestApi;
import com.lanberen.siga.model.Address;
import com.lanberen.siga.model.DriverLicense;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.service.UserService;
import com.lanberen.siga.ui.adapters.PhoneAdapter;
import com.lanberen.siga.ui.dialog.EditImageProfileDialog;
import com.lanberen.siga.util.FileManager;
import com.lanberen.siga.util.ImageUtil;
import com.lanberen.siga.util.NetworkUtil;
import com.lanberen.siga.util.StringUtil;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.File;
import java.util.List;
import java.util.UUID;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EditProfileActivity extends AppCompatActivity {

    private ImageView imageProfile, imageDocument;
    private EditText firstName;
    private EditText lastName;
    private EditText documentID;
    private EditText addressText;
    private Spinner maritalStatusSpinner;
    private EditText spouseName;
    private Spinner driverLicenseTypeSpinner;
    private EditText driversLicenseNumber;
    private RecyclerView phoneList;
    private ImageButton addPhone;
    private PhoneAdapter phoneAdapter;
    private Button updateProfile;
    /**
     * Result code passed to setResult after a successful update, so the caller can tell the
     * profile changed.
     */
    private int UPDATE_PROFILE = 4;
    private ProgressDialog dialog;
    private Motorist motorist;
    private Spinner countryCode;
    /**
     * Both stay null until an image is picked and written; a non-null value is what marks that
     * image for upload and for copying its id and url back from the response.
     */
    private File profileImageTemp, documentImageTemp;
    /**
     * Prefixes for File.createTempFile, which needs at least three characters; the ".tmp" suffix
     * is added at the call.
     */
    private final String profileImageTempPath = "profileImageTemp";
    private final String documentImageTempPath = "documentImageTemp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // The loaded motorist is read below without null checks, so it must already hold at least
        // first name, last name and document id.
        motorist = SharedPreferencesDS.getMotorist(this.getApplicationContext());
        ImageView backButton = findViewById(R.id.toolbar_back_button);
        backButton.setOnClickListener(v -> {
            finish();
        });
        firstName = findViewById(R.id.first_name);
        firstName.setText(motorist.getFirstName());
        lastName = findViewById(R.id.last_name);
        lastName.setText(motorist.getLastName());
        documentID = findViewById(R.id.document_id);
        documentID.setText(motorist.getDocumentId());
        addressText = findViewById(R.id.address);
        // The address can be absent too, in which case its field stays empty.
        if (motorist.getAddress() != null)
            addressText.setText(motorist.getAddress().getComplete());
        maritalStatusSpinner = findViewById(R.id.marital_status);
        ArrayAdapter<String> adapterMaritalStatus =
                new ArrayAdapter<String>(this, R.layout.spinner_black_text,
                        getResources().getStringArray(R.array.marital_status));
        maritalStatusSpinner.setAdapter(adapterMaritalStatus);
        setMaritalStatusSpinner();
        spouseName = findViewById(R.id.spouse_name);
        spouseName.setText(motorist.getSpouseName());
        driverLicenseTypeSpinner = findViewById(R.id.driver_license);
        ArrayAdapter<String> adapterDriverLicense =
                new ArrayAdapter<String>(this, R.layout.spinner_black_text,
                        getResources().getStringArray(R.array.driver_license_type));
        driverLicenseTypeSpinner.setAdapter(adapterDriverLicense);
        setDriverLicenseTypeSpinner();
        driversLicenseNumber = findViewById(R.id.drivers_license_number);
        if (motorist.getDriverLicense() != null)
            driversLicenseNumber.setText(motorist.getDriverLicense().getDocumentId());
        phoneList = findViewById(R.id.phone_list);
        // The adapter starts from the stored phone list; new numbers arrive through
        // showDialogAddPhone.
        phoneAdapter = new PhoneAdapter(this, motorist.getPhones());
        phoneList.setLayoutManager(new LinearLayoutManager(this));
        phoneList.setAdapter(phoneAdapter);
        addPhone = findViewById(R.id.add_phone);
        addPhone.setOnClickListener(v -> {
            showDialogAddPhone();
        });
        imageProfile = findViewById(R.id.profile_image);
        // Both image views open the same dialog, and the name string passed here decides in the
        // callback which temp file receives the bytes.
        imageProfile.setOnClickListener(v ->
        {
            openEditImageDialog("profile.png");
        });
        imageDocument = findViewById(R.id.image_document);
        imageDocument.setOnClickListener(v -> {

            openEditImageDialog("document.png");
        });
        // The profile picture comes from the motorist held by UserService, not the copy loaded
        // above, and Picasso loads it asynchronously.
        ImageUtil.getPicasso(this.getApplicationContext()).load(UserService.getMotorist(this.getApplicationContext()).getUrlProfileImage()).into(imageProfile);
        updateProfile = findViewById(R.id.update_profile);
        updateProfile.setOnClickListener(v -> {
            boolean updateChanges = false;
            // Changes are looked for against the stored motorist, so those of an update that
            // failed are sent again; the phone list stays the one the screen edits.
            List<String> phones = motorist.getPhones();
            motorist = SharedPreferencesDS.getMotorist(getApplicationContext());
            motorist.setPhones(phones);
            // Holds only the fields that differ, so the request carries a partial update; motorist
            // gets the same values for local storage.
            Motorist motoristModel = new Motorist();

            // Brazilian accounts must pass the CPF check before anything else; a failure returns
            // before the progress dialog is shown, leaving the error on the field.
            if (motorist.getCountry().equals("br")) {
                if (!StringUtil.CPFIsValid(documentID.getText().toString())) {
                    documentID.requestFocus();
                    documentID.setError(getResources().getString(R.string.error_documentId_message));
                    return;
                }
            }
            if (!motorist.getDocumentId().equals(documentID.getText().toString())) {
                motoristModel.setDocumentId(documentID.getText().toString());
                motorist.setDocumentId(motoristModel.getDocumentId());
                updateChanges = true;
            }
            if (!motorist.getFirstName().equals(firstName.getText().toString())) {
                motoristModel.setFirstName(firstName.getText().toString());
                motorist.setFirstName(motoristModel.getFirstName());
                updateChanges = true;
            }
            if (!motorist.getLastName().equals(lastName.getText().toString())) {
                motoristModel.setLastName(lastName.getText().toString());
                motorist.setLastName(motoristModel.getLastName());
                updateChanges = true;
            }
            // A stored null counts as a change, so the first save sends the address even when the
            // field is empty; the same holds for marital status, driver license and spouse name
            // below.
            if (motorist.getAddress() == null || (motorist.getAddress() != null &&
                    !motorist.getAddress().getComplete().equals(addressText.getText().toString()))) {
                Address address = new Address();
                address.setComplete(addressText.getText().toString());
                motoristModel.setAddress(address);
                motorist.setAddress(motoristModel.getAddress());
                updateChanges = true;
            }
            // The spinner's text is stored as is, so setMaritalStatusSpinner only restores it if
            // that text matches one of its cases.
            if (motorist.getMaritalStatus() == null || (motorist.getMaritalStatus() != null &&
                    !motorist.getMaritalStatus().equals(maritalStatusSpinner.getSelectedItem().toString()))) {
                motoristModel.setMaritalStatus(maritalStatusSpinner.getSelectedItem().toString());
                motorist.setMaritalStatus(maritalStatusSpinner.getSelectedItem().toString());
                updateChanges = true;
            }
            // Either a new number or a new category triggers sending a whole new DriverLicense
            // with both values.
            if (motorist.getDriverLicense() == null || (motorist.getDriverLicense() != null &&
                    (!motorist.getDriverLicense().getDocumentId().equals(driversLicenseNumber.getText().toString())
                    || !motorist.getDriverLicense().getCategory().equals(driverLicenseTypeSpinner.getSelectedItem().toString())))) {

                DriverLicense driverLicense = new DriverLicense();
                driverLicense.setCategory(driverLicenseTypeSpinner.getSelectedItem().toString());
                driverLicense.setDocumentId(driversLicenseNumber.getText().toString());
                motoristModel.setDriverLicense(driverLicense);
                motorist.setDriverLicense(motoristModel.getDriverLicense());
                updateChanges = true;
            }
            if (motorist.getSpouseName() == null || (motorist.getSpouseName() != null &&
                    !motorist.getSpouseName().equals(spouseName.getText().toString()))) {
                motoristModel.setSpouseName(spouseName.getText().toString());
                motorist.setSpouseName(spouseName.getText().toString());
                updateChanges = true;
            }
            // Phones are not compared: any non-empty list is sent on every save and alone forces
            // an update.
            if (motorist.getPhones() != null && motorist.getPhones().size() > 0) {
                motoristModel.setPhones(motorist.getPhones());
                updateChanges = true;
            }

            if (profileImageTemp != null) {
                // A fresh random id is set only to flag a new image; the ids kept locally are
                // taken from the response in updateMotoristProfile.
                motoristModel.setProfileImage(UUID.randomUUID());
                updateChanges = true;
            }

            if (documentImageTemp != null) {
                motoristModel.setDocumentImage(UUID.randomUUID());
                updateChanges = true;
            }
            // The dialog is shown before the branch; each path in updateMotoristProfile dismisses
            // it, while the no-change path just finishes the activity.
            dialog = new ProgressDialog(this);
            dialog.setMessage(getResources().getString(R.string.updating_profile_message));
            dialog.setCancelable(false);
            dialog.show();
            if (updateChanges)
                updateMotoristProfile(motoristModel);
            else
                finish();
        });
    }

    /**
     * Maps the stored status to a spinner index, accepting the English or Portuguese word for
     * each; any other value selects index 0, and null leaves the selection untouched.
     */
    private void setMaritalStatusSpinner() {
        if (motorist.getMaritalStatus() != null)
            switch (motorist.getMaritalStatus()) {
                case "Single":
                case "Solteiro":
                    maritalStatusSpinner.setSelection(3);
                    break;
                case "Married":
                case "Casado":
                    maritalStatusSpinner.setSelection(1);
                    break;
                case "Divorced":
                case "Divorciado":
                    maritalStatusSpinner.setSelection(2);
                    break;
                default:
                    maritalStatusSpinner.setSelection(0);
                    break;
            }
    }

    /**
     * Categories A through E select indexes 1 through 5, any other category selects 0, and a
     * missing license leaves the spinner as set by its adapter.
     */
    private void setDriverLicenseTypeSpinner() {
        if (motorist.getDriverLicense() != null)
            switch (motorist.getDriverLicense().getCategory()) {
                case "A":
                    driverLicenseTypeSpinner.setSelection(1);
                    break;
                case "B":
                    driverLicenseTypeSpinner.setSelection(2);
                    break;
                case "C":
                    driverLicenseTypeSpinner.setSelection(3);
                    break;
                case "D":
                    driverLicenseTypeSpinner.setSelection(4);
                    break;
                case "E":
                    driverLicenseTypeSpinner.setSelection(5);
                    break;
                default:
                    driverLicenseTypeSpinner.setSelection(0);
                    break;
            }
    }

    /**
     * Builds a dialog with a country-code spinner and a number field that reformats as the user
     * types; Add appends the code and the digits to the adapter.
     */
    private void showDialogAddPhone() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.dialog_add_phone, null);
        String[] countryCodes = mView.getResources().getStringArray(R.array.country_phone_code);
        countryCode = mView.findViewById(R.id.register_cellphone_country_code_select);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, R.layout.spinner_black_text,
                        countryCodes);
        countryCode.setAdapter(adapter);
        // Starts on the second country entry; the true flag animates the change.
        countryCode.setSelection(1, true);
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        AsYouTypeFormatter formatter = phoneUtil.getAsYouTypeFormatter("BR");
        EditText phone = mView.findViewById(R.id.phone);
        phone.addTextChangedListener(getPhoneFormatter(phone));
        mBuilder.setView(mView);
        mBuilder.setTitle(R.string.add_phone_dialog_title);
        mBuilder.setPositiveButton("Add", (dialog, id) -> {
            // Entries look like "<country>, <code>"; take the code part
            String selectedCountryCode = (String) EditProfileActivity.this.countryCode.getSelectedItem();
            // Index 1 is the text after the first comma, so an entry like "X, +1" yields " +1" and
            // then "+1"; an entry with no comma throws ArrayIndexOutOfBoundsException here.
            selectedCountryCode = selectedCountryCode.split(",")[1];
            selectedCountryCode = selectedCountryCode.trim();
            // Spaces inserted by the formatter are stripped, so "+1" and "555 0100" are stored as
            // "+15550100"; other separators the formatter adds are kept.
            phoneAdapter.addPhone(selectedCountryCode + phone.getText().toString().replace(" ", ""));
        });
        mBuilder.show();
    }

    /**
     * Sends the partial model with any picked image files and updates the local copy from the
     * response; the caller must have shown the progress dialog, which every branch here dismisses.
     */
    private void updateMotoristProfile(Motorist motoristModel) {
        // The id comes from the local copy, since the partial model only carries changed fields.
        motoristModel.setId(this.motorist.getId());
        // When offline, nothing is sent and the screen stays open, so the user can retry with the
        // same edits.
        if (NetworkUtil.connectionType(getApplicationContext()).equals("OFFLINE")) {
            dialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.dialog_connectivity_message), Toast.LENGTH_SHORT).show();
        } else {
            // The request runs on the IO scheduler and its callbacks on the main thread, so the
            // views, dialog and toasts can be touched directly.
            SigaRestApi.updateProfileMotorist(this.getApplicationContext(), motoristModel, profileImageTemp, documentImageTemp)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            (response) -> {
                                Motorist responseMotorist;
                                switch (response.getStatusCode()) {
                                    case OK:
                                        responseMotorist = response.getBody();
                                        // Image ids and urls are copied from the response only for images
                                        // the user replaced, so existing ids survive an update of
                                        // other fields.
                                        if (profileImageTemp != null) {
                                            motorist.setProfileImage(responseMotorist.getProfileImage());
                                            motorist.setUrlProfileImage(responseMotorist.getUrlProfileImage());
                                        }
                                        if (documentImageTemp != null) {
                                            motorist.setDocumentImage(responseMotorist.getDocumentImage());
                                            motorist.setUrlDocumentImage(responseMotorist.getUrlDocumentImage());
                                        }
                                        // The local copy already holds the edited fields from the
                                        // click handler, so saving it here makes
                                        // SharedPreferencesDS match what was sent.
                                        SharedPreferencesDS.setMotorist(this.motorist, this.getApplicationContext());
                                        setResult(UPDATE_PROFILE);
                                        dialog.dismiss();
                                        finish();
                                        break;
                                    // Any other status keeps the screen open with an error toast,
                                    // and the local copy is not saved.
                                    default:
                                        dialog.dismiss();
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.dialog_unknown_error_message), Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            },
                            (ex) -> {
                                ex.printStackTrace();
                                dialog.dismiss();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.dialog_unknown_error_message), Toast.LENGTH_SHORT).show();
                            },
                            () -> {
                                // Runs whenever the stream completes normally, so after a non-OK
                                // response followed by completion the screen also closes, after
                                // the toast.
                                finish();
                            });
        }
    }

    /**
     * Opens the image editor for the given name and keeps the edited bytes as a temp file for the
     * next update; picking again replaces the field with a new file.
     */
    private void openEditImageDialog(String image) {
        EditImageProfileDialog dialog = new EditImageProfileDialog();
        dialog.setOnUpdateImage(bytes -> {
            try {
                if (image.equals("profile.png")) {
                    // Only the profile view gets a preview; a new document image is stored but not
                    // shown.
                    imageProfile.setImageBitmap(ImageUtil.getCircleBitmap(ImageUtil.toBitmap(bytes)));
                    profileImageTemp = FileManager.writeFileFromByteArray(bytes, File.createTempFile(profileImageTempPath, ".tmp"));
                } else {
                    documentImageTemp = FileManager.writeFileFromByteArray(bytes, File.createTempFile(documentImageTempPath, ".tmp"));
                }
            } catch (Exception e) {
                System.out.println("ERROR Profile Fragment: Could not find profile picture");
            }
        });
        Bundle bundle = new Bundle();
        bundle.putString("imageName", image);
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "DIALOG_FRAGMENT");
    }

    /**
     * Returns a watcher that rebuilds the Brazilian-format text from scratch on every change, so
     * edits in the middle of the number are also reformatted.
     */
    private TextWatcher getPhoneFormatter(final EditText etPhone) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        final AsYouTypeFormatter formatter = phoneUtil.getAsYouTypeFormatter("BR");

        return new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                String phone = s.toString();
                // The formatter keeps state between calls, so it is cleared and fed the whole
                // current text each time rather than only the new character.
                formatter.clear();
                String formatted = "";
                for (char c : phone.toCharArray()) {
                    // Each call returns the formatting of all input so far, so after the loop
                    // formatted holds the result for the full text; empty text leaves it "" and
                    // clears the field.
                    formatted = formatter.inputDigit(c);
                }
                // Detach while rewriting the text to avoid re-triggering this watcher
                etPhone.removeTextChangedListener(this);
                etPhone.setText(formatted);
                // The cursor goes to the end because the rewrite can change the length, such as
                // when separators are inserted.
                etPhone.setSelection(formatted.length());
                etPhone.addTextChangedListener(this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
    }
}
