/*
 * Collects the first registration step: name, birth date, address, phone number with a country
 * prefix, email and password, each in an EditText set in the same typeface. onViewCreated binds
 * the fields, fills a prefix spinner, attaches an as-you-type phone formatter and builds a date
 * picker that writes the birth date into its field. validate checks every field and marks each
 * failure with setError, sharing the isValid field with setErrorGetFocus. updateUser then copies
 * the entries into a Motorist. It reads newDate, which only the date picker sets, so it expects a
 * date to have been picked; validate rejects a blank birth-date field.
 */
package com.lanberen.siga.ui.fragments;

import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Address;
import com.lanberen.siga.model.Credentials;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.util.AppUtil;
import com.lanberen.siga.util.FontManager;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class RegisterFragment1 extends Fragment {

    private EditText firstName;
    private EditText lastName;
    private EditText dateOfBirth;
    private EditText address;
    private EditText cellPhone;
    private Spinner countryCode;
    private EditText email;
    private EditText password;
    private EditText confirmPassword;
    /**
     * Birth date chosen in the picker. It stays null until the picker callback runs setDate, and
     * updateUser reads it.
     */
    private Calendar newDate;
    /**
     * Result of the current validate run. It is reset to true at the start of the run and set to
     * false by setErrorGetFocus, or directly, on each failed check.
     */
    private boolean isValid;

    /*** DatePicker ***/
    private DatePickerDialog datePickerDialog;
    /**
     * Day-month-year display format with hyphens. It is created in onViewCreated, so setDate
     * relies on the view already existing.
     */
    private SimpleDateFormat dateFormatter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clears a field's validation error whenever its focus changes, so a message from validate
        // goes away once the user comes back to the field.
        View.OnFocusChangeListener focus_listener = (view1, hasFocus) -> ((EditText) view1).setError(null);
        Typeface opensansRegular = FontManager.getTypeface(getActivity(), "fonts/OpenSans-Regular.ttf");

        ((TextView) view.findViewById(R.id.title)).setTypeface(opensansRegular);
        ((TextView) view.findViewById(R.id.details_title)).setTypeface(opensansRegular);
        password = view.findViewById(R.id.register_password_editText);
        password.setTypeface(opensansRegular);

        confirmPassword = view.findViewById(R.id.register_confirmpwd_editText);
        confirmPassword.setTypeface(opensansRegular);

        firstName = view.findViewById(R.id.register_firstname_editText);
        firstName.setTypeface(opensansRegular);
        firstName.setOnFocusChangeListener(focus_listener);

        lastName = view.findViewById(R.id.register_lastname_editText);
        lastName.setTypeface(opensansRegular);
        lastName.setOnFocusChangeListener(focus_listener);

        dateOfBirth = view.findViewById(R.id.register_date_of_birth);
        dateOfBirth.setTypeface(opensansRegular);
        dateOfBirth.setOnFocusChangeListener(focus_listener);
        dateOfBirth.setOnFocusChangeListener(focus_listener);

        address = view.findViewById(R.id.register_address_editText);
        address.setTypeface(opensansRegular);
        address.setOnFocusChangeListener(focus_listener);

        cellPhone = view.findViewById(R.id.register_cellphone_editText);
        cellPhone.setTypeface(opensansRegular);
        cellPhone.setOnFocusChangeListener(focus_listener);

        email = view.findViewById(R.id.register_email_editText);
        email.setTypeface(opensansRegular);
        email.setOnFocusChangeListener(focus_listener);

        countryCode = view.findViewById(R.id.register_cellphone_country_code_select);
        // updateUser splits the selected entry on a comma and takes the part after it as the phone
        // prefix, so each entry of this string array needs that shape.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_black_text, getActivity().getResources().getStringArray(R.array.country_phone_code));
        countryCode.setAdapter(arrayAdapter);
        // Starts on the second entry of the prefix list (index 1).
        countryCode.setSelection(1, true);

        // Reformats the number after every edit; see getPhoneFormatter.
        cellPhone.addTextChangedListener(getPhoneFormatter());

        // Replaces the error-clearing listener set above, so on this field gaining focus opens the
        // picker instead. datePickerDialog is assigned further down, which works because the
        // lambda reads the field only when focus arrives.
        dateOfBirth.setOnFocusChangeListener((View vu, boolean focus) -> {if(focus){ datePickerDialog.show();}});

        dateOfBirth.setOnClickListener(v -> datePickerDialog.show());

        // The picker opens on today's date, read here.
        Calendar calendar = Calendar.getInstance();
        dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

        //datePicker dialog
        datePickerDialog = new DatePickerDialog(getActivity() ,
                android.R.style.Theme_Holo_Light_Dialog, (DatePicker datePicker, int year, int month, int day) -> {
            // Moves focus on to the address field. The error is cleared here because this field's
            // focus listener no longer does it.
            setDate(year, month, day);
            address.requestFocus();
            dateOfBirth.setError(null);
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) , calendar.get(Calendar.DAY_OF_MONTH));

        // Makes the window behind the Holo-themed picker transparent.
        datePickerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Checks passwords, email, phone, address, birth date, last name and first name in that order
     * and returns false if any check failed. No check stops the others, so several fields can show
     * errors at once. Example: the password "abc 1" uses only letters, digits and a space, so it
     * passes the pattern check, but its trimmed length is 5, which gives the less-than-six error.
     */
    public boolean validate() {
        isValid = true;
        // Runs apart from the password checks below, so two empty fields pass this check and fail
        // only the required check.
        if(!confirmPassword.getText().toString().equals(password.getText().toString())) {
            setErrorGetFocus(confirmPassword, getResources().getString(R.string.valid_invalid_passwordMatch));
        }

        // The length checks use trimmed text, but the pattern check uses the raw text, which may
        // hold spaces anywhere.
        if(password.getText().toString().trim().length() == 0) {
            setErrorGetFocus(password, getResources().getString(R.string.valid_invalid_required));
        } else if(!(password.getText().toString().matches("^[a-zA-Z0-9 ]*$"))) {
            setErrorGetFocus(password, getResources().getString(R.string.valid_invalid_alphaNumeric));
        } else if(!(password.getText().toString().trim().length() >= 6)) {
            setErrorGetFocus(password, getResources().getString(R.string.valid_invalid_lessThanSix));
        }

        // The address pattern check runs only when the field is not blank.
        if(isEmpty(email))
            setErrorGetFocus(email, getResources().getString(R.string.valid_invalid_required));
        else if(!Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches())
            setErrorGetFocus(email, getResources().getString(R.string.valid_invalid_email_address));

        // Allows digits, '+', spaces and hyphens, which covers what the phone formatter inserts.
        if(isEmpty(cellPhone))
            setErrorGetFocus(cellPhone, getResources().getString(R.string.valid_invalid_required));
        else if(!(cellPhone.getText().toString().matches("^[0-9+ -]*$"))) {
            setErrorGetFocus(cellPhone, getResources().getString(R.string.valid_invalid_numeric));
            isValid = false;
        }

        // Accepts only letters, digits, commas, slashes, dots and spaces. Other marks, such as '-'
        // or '#', give the address error.
        if(isEmpty(address))
            setErrorGetFocus(address, getResources().getString(R.string.valid_invalid_required));
        else if(!(address.getText().toString().matches("^[a-zA-Z0-9,/. ]*$")))
            setErrorGetFocus(address, getResources().getString(R.string.valid_invalid_address));

        // This check sets the error directly rather than through setErrorGetFocus, so it clears
        // isValid itself.
        if(isEmpty(dateOfBirth)) {
            dateOfBirth.setError(getResources().getString(R.string.valid_invalid_required));
            isValid = false;
        }

        // Names may hold only ASCII letters and spaces, so accented letters fail this check.
        if(isEmpty(lastName))
            setErrorGetFocus(lastName, getResources().getString(R.string.valid_invalid_required));
        else if(!(lastName.getText().toString().matches("^[a-zA-Z ]*$")))
            setErrorGetFocus(lastName, getResources().getString(R.string.valid_invalid_alphaNumeric));

        if(isEmpty(firstName))
            setErrorGetFocus(firstName, getResources().getString(R.string.valid_invalid_required));
        else if(! (firstName.getText().toString().matches("^[a-zA-Z ]*$") ))
            setErrorGetFocus(firstName, getResources().getString(R.string.valid_invalid_alphaNumeric));

        return isValid;
    }

    /**
     * Blank means empty after trimming, so a field holding only spaces counts as empty.
     */
    private boolean isEmpty(EditText text) {
        return text.getText().toString().trim().length() == 0;
    }

    /**
     * Sets the message and marks the current validate run as failed. It does not move focus.
     */
    private void setErrorGetFocus(EditText editText, String message) {
        editText.setError(message);
        isValid = false;
    }

    /**
     * Months are zero-based in both the picker callback and Calendar.set, so year 1990, month 0,
     * day 5 shows as "05-01-1990". Only the date fields are set, so the time of day stays at the
     * moment of the pick.
     */
    private void setDate(int year, int month, int day) {
        newDate = Calendar.getInstance();
        newDate.set(year, month, day);
        dateOfBirth.setText(dateFormatter.format(newDate.getTime()));
    }

    /**
     * Copies the form into user. The email serves as both the credential username and the app
     * username, and the password is stored in both places too. The birth date is stored as epoch
     * milliseconds from newDate, which the picker must already have set.
     */
    public void updateUser(Motorist user) {
        Credentials credentials = new Credentials();
        credentials.setPassword(password.getText().toString());
        credentials.setUsername(email.getText().toString());
        user.setCredentials(credentials);
        user.setFirstName(firstName.getText().toString());
        user.setLastName(lastName.getText().toString());
        user.setDateOfBirth(newDate.getTime().getTime());
        Address address = new Address();
        address.setComplete(this.address.getText().toString());
        user.setAddress(address);
        List<String> phones = new ArrayList<>();
        // The prefix is taken from the text after the first comma of the selected entry, and
        // spaces and the formatter's hyphens are removed from the typed number. For example,
        // "Name, +61" with "4 1234 5678" gives "+61412345678".
        phones.add(((String) countryCode.getSelectedItem()).split(",")[1].trim() + cellPhone.getText().toString().replaceAll("[ -]", ""));
        user.setPhones(phones);
        user.setEmail(email.getText().toString());
        // Records the app's version code, the platform name, its SDK level and the device maker on
        // the user's app record.
        user.getApp().setVersion(AppUtil.getAppVersionCode(getContext()));
        user.getApp().setOs("android");
        user.getApp().setOsVersion(Integer.toString(Build.VERSION.SDK_INT));
        user.getApp().setManufacturer(Build.MANUFACTURER);
        user.getApp().setUsername(email.getText().toString());
        user.getApp().setPassword(password.getText().toString());
        user.getApp().setEnabled(true);
    }

    /**
     * Builds a watcher that keeps cellPhone formatted with libphonenumber's AsYouTypeFormatter for
     * region "BR". One formatter instance serves every change and is cleared before each replay.
     */
    private TextWatcher getPhoneFormatter() {
        AsYouTypeFormatter textWaterMask = PhoneNumberUtil.getInstance().getAsYouTypeFormatter("BR");
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                String result = "";
                // Clears the formatter and replays the digits and '+' of the whole text on every
                // change, so deletions and pastes are formatted the same way as typing. The
                // separators it put in are not replayed, as they would stop its formatting. Text
                // without digits leaves result as "".
                textWaterMask.clear();

                for(char c : text.toCharArray()){
                    if (Character.isDigit(c) || c == '+')
                        result = textWaterMask.inputDigit(c);
                }

                cellPhone.removeTextChangedListener(this); //Remove listener chamada de novo o onTextChanged dentro do mesmo.

                cellPhone.setText(result);
                // Keeps the cursor after the last character, so typing goes on at the end.
                cellPhone.setSelection(result.length());

                cellPhone.addTextChangedListener(this); //Adiciona novamente o listerner.
            }
        };
    }
}
