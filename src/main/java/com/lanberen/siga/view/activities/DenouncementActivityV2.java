/*
 * Runs the form for filing a denouncement: an anonymous switch, a description, up to three
 * cascading category levels, a location, a date and hour, and up to three attached photos.
 * onCreate creates a DenouncementPresenter bound to this view, and initViews wires the widgets and
 * asks the presenter for the category tree. The presenter then drives the screen through the
 * contract's callbacks: progress dialogs, date and hour pickers, and the photo source chooser.
 * Choosing a category level either fills the next level's spinner or, for a leaf, shows the
 * location spinner. The submit button runs validate, then buildDenouncement, then passes the
 * result and the adapter's photo paths to the presenter.
 */
package com.lanberen.siga.view.activities;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanberen.siga.R;
import com.lanberen.siga.interfaces.DenouncementContract;
import com.lanberen.siga.model.Denouncement;
import com.lanberen.siga.model.DenouncementCategory;
import com.lanberen.siga.presenter.DenouncementPresenter;
import com.lanberen.siga.ui.adapters.DenouncementCategoryAdapter;
import com.lanberen.siga.ui.adapters.ImageAttachedAdapter;
import com.lanberen.siga.util.DateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Implements the view half of DenouncementContract, so every user action goes to
 * userActionsListener and every screen change comes back as a call to one of the overridden show
 * or dismiss methods.
 */
public class DenouncementActivityV2 extends AppCompatActivity implements DenouncementContract.DenouncementView {
    private Switch swAnonymous;
    private EditText etDescription;
    private RelativeLayout layoutAddPhotos;
    private Spinner spinnerCategory;
    private Spinner spinnerSubcategoryA;
    private Spinner spinnerSubcategoryB;
    private EditText etHour;
    private EditText etDate;
    private Button btDenoucement;
    private DenouncementCategoryAdapter denouncementCategoryAdapter;
    private DenouncementContract.UserActionsListener userActionsListener;
    private Spinner spinnerDenouncementLocation;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to tell a camera
     * result from a gallery pick.
     */
    private static final int TAKE_PHOTO = 0;
    private static final int GET_FROM_GALLERY = 1;
    /**
     * Set just before the camera starts, because the camera writes into the file it was given and
     * returns no path; TAKE_PHOTO results read it back.
     */
    private String currentPhotoPath;


    /**
     * Each dialog is created by its show method and closed by the matching dismiss method, so the
     * presenter must call show before dismiss.
     */
    private ProgressDialog dialogCreateDenouncement;
    private ProgressDialog dialogGetDenouncementCategories;
    private ImageAttachedAdapter imageAttachedAdapter;
    private List<String> photoPaths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_denouncement);
        // The presenter must exist before initViews, because initViews registers listeners that
        // call it and ends with a category request.
        userActionsListener = new DenouncementPresenter(this);
        initViews();
    }

    private void initViews() {
        ImageView ivBackButton = findViewById(R.id.toolbar_back_button);
        ivBackButton.setOnClickListener(view -> finish());

        btDenoucement = findViewById(R.id.bt_register_ocurrence);
        btDenoucement.setOnClickListener(view -> {
            // The adapter's own imagesPaths list is handed over, so the presenter sees exactly the
            // photos shown in the strip.
            if(validate()){
                userActionsListener.registerDenouncement(this,buildDenouncement(),imageAttachedAdapter.imagesPaths);
            }else{
                showErrorMessage("Preencha todos os campos");
            }
        });
        swAnonymous = findViewById(R.id.sw_anonymous);
        etDescription = findViewById(R.id.et_description);
        spinnerCategory = findViewById(R.id.spinner_category);
        // The tags 0, 1 and 2 mark the category level. setArraySpinner attaches one listener to
        // all three spinners and reads the tag to know which level changed.
        spinnerCategory.setTag(0);
        spinnerSubcategoryA = findViewById(R.id.spinner_subcategoryA);
        spinnerSubcategoryA.setTag(1);
        spinnerSubcategoryB = findViewById(R.id.spinner_subcategoryB);
        spinnerSubcategoryB.setTag(2);

        layoutAddPhotos = findViewById(R.id.layout_add_photos);
        imageAttachedAdapter = new ImageAttachedAdapter(this,new ArrayList<>(),0);
        RecyclerView photosAttached = findViewById(R.id.photos_attached);
        photosAttached.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));
        photosAttached.setAdapter(imageAttachedAdapter);
        layoutAddPhotos.setOnClickListener(view -> {
            // The picker only opens while fewer than three paths are attached; further taps do
            // nothing.
            if(imageAttachedAdapter.imagesPaths.size() < 3){
                userActionsListener.pickImage(this);
            }
        });

        etDate = findViewById(R.id.et_date);
        etDate.setOnClickListener(view -> {
            userActionsListener.onClickDate();
        });
        // The first tap on an unfocused EditText gives it focus rather than a click, so this focus
        // listener opens the picker on that tap and the click listener handles later taps.
        etDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    userActionsListener.onClickDate();
                }
            }
        });

        // Both fields start at the current date and time, so a report can be sent without opening
        // either picker.
        Calendar calendar = Calendar.getInstance();
        etDate.setText(DateUtil.getTextDayAndMonthAndYear(calendar));

        etHour = findViewById(R.id.et_hour);
        etHour.setOnClickListener(view -> {
            userActionsListener.onClickHour();
        });
        etHour.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    userActionsListener.onClickHour();
                }
            }
        });
        etHour.setText(DateUtil.getTextHourAndMinute(Calendar.getInstance()));

        // spinnerCategory gets its entries only in showDenouncementCategories; until then it has
        // no adapter.
        userActionsListener.getDenouncementCategories(this);
    }

    private Denouncement buildDenouncement(){
        // There are always three slots. Slots 1 and 2 stay null when that subcategory spinner has
        // no adapter (none yet, or cleared by another choice) and so has no selected item.
        String[] categories = new String[3];
        categories[0] = spinnerCategory.getSelectedItem().toString();
        if(spinnerSubcategoryA.getSelectedItem() != null)
            categories[1] = spinnerSubcategoryA.getSelectedItem().toString();
        if(spinnerSubcategoryB.getSelectedItem() != null)
            categories[2] = spinnerSubcategoryB.getSelectedItem().toString();

        Denouncement denouncement = new Denouncement();
        denouncement.setId(UUID.randomUUID());
        denouncement.setCategory(categories);
        // spinnerDenouncementLocation is assigned only in setLocationSpinnerAdapter, which runs
        // after a leaf category is chosen.
        denouncement.setLocation(spinnerDenouncementLocation.getSelectedItem().toString());
        denouncement.setAnonymous(swAnonymous.isChecked());
        denouncement.setDescription(etDescription.getText().toString());
        // Joins the two field texts with a space. Both texts are written by DateUtil formatters,
        // at start-up or in the picker callbacks, and stringToLong parses them back.
        denouncement.setGenerated(DateUtil.stringToLong(etDate.getText().toString()+" "+ etHour.getText().toString()));
        return denouncement;
    }

    /**
     * Fills one category spinner with a disabled hint row followed by the category names, then
     * attaches the listener that drives the cascade to the next level or to the location spinner.
     */
    private void setArraySpinner(List<DenouncementCategory> categories, Spinner spinner) {
        int cantObj = categories.size();

        // One extra slot holds the hint. For categories [A, B], the array is [hint, A, B], and
        // spinner position p maps to categories.get(p - 1).
        String [] nCategories = new String[cantObj + 1];
        for (int i = 0; i < categories.size(); i++) {
            if(i==0)
                nCategories[i] = getResources().getString(R.string.select_text);
            nCategories[i + 1] = categories.get(i).getName();
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_black_text, nCategories) {
            @Override
            public boolean isEnabled(int position){
                if(position == 0)
                {
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return false;
                }
                else
                {
                    return true;
                }
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if(position == 0){
                    // Set the hint text color gray
                    tv.setTextColor(Color.GRAY);
                }
                else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };
        // Setting an adapter makes the spinner report a selection at position 0. The position > 0
        // check below ignores that call, and any choice of the hint row.
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if(position > 0) {
                    if ((int) spinner.getTag() == 0) {
                        // The subcategories chosen under the old category go.
                        clearSubcategory(spinnerSubcategoryA);
                        clearSubcategory(spinnerSubcategoryB);
                        // For a category with subcategories, the next level is filled and the
                        // method returns early, so the location spinner stays as it was. A
                        // category without subcategories falls through to the location step.
                        if (categories.get(position - 1).getSubcategories() != null && categories.get(position - 1).getSubcategories().size() > 0) {
                            setArraySpinner(categories.get(position - 1).getSubcategories(), spinnerSubcategoryA);
                            return;
                        }
                    }
                    if ((int) spinner.getTag() == 1) {
                        clearSubcategory(spinnerSubcategoryB);
                        if (categories.get(position - 1).getSubcategories() != null && categories.get(position - 1).getSubcategories().size() > 0) {
                            setArraySpinner(categories.get(position - 1).getSubcategories(), spinnerSubcategoryB);
                            return;
                        }
                    }
                    // Reached from level 0 or 1 when the choice has no subcategories, and always
                    // from level 2, so any leaf choice shows the location spinner.
                    if ((int) spinner.getTag() != 3) {
                        setLocationSpinnerAdapter();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
        // Shown again because clearSubcategory may have hidden this spinner after an earlier
        // choice.
        spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the spinner without an adapter, so it is neither checked nor sent.
     */
    private void clearSubcategory(Spinner spinner) {
        spinner.setAdapter(null);
        spinner.setVisibility(View.GONE);
    }

    /**
     * Looks up the location spinner, tags it 3 and fills it from the denouncement_location array,
     * whose first entry serves as the disabled hint. Each call builds a fresh adapter, so picking
     * another leaf category puts the location back on its hint.
     */
    private void setLocationSpinnerAdapter() {
        spinnerDenouncementLocation = findViewById(R.id.spinner_location);
        spinnerDenouncementLocation.setTag(3);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_black_text, getResources().getStringArray(R.array.denouncement_location)) {
            @Override
            public boolean isEnabled(int position){
                if(position == 0)
                {
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return false;
                }
                else
                {
                    return true;
                }
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if(position == 0){
                    // Set the hint text color gray
                    tv.setTextColor(Color.GRAY);
                }
                else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };
        spinnerDenouncementLocation.setAdapter(spinnerArrayAdapter);
        spinnerDenouncementLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
        spinnerDenouncementLocation.setVisibility(View.VISIBLE);
    }

    @Override
    public void showDenouncementCategories(List<DenouncementCategory> categories) {
        setArraySpinner(categories, spinnerCategory);
    }

    @Override
    public void showErrorMessage(String message) {
        // The application context is used, so the toast does not depend on this activity's window.
        Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showCreateDenouncementDialog() {
        dialogCreateDenouncement = new ProgressDialog(this);
        dialogCreateDenouncement.setMessage(getResources().getString(R.string.sending_denouncement_message));
        dialogCreateDenouncement.setCancelable(false);
        dialogCreateDenouncement.show();
    }

    @Override
    public void showGetDenouncementCategoriesDialog() {
        dialogGetDenouncementCategories = new ProgressDialog(this);
        dialogGetDenouncementCategories.setMessage(getResources().getString(R.string.get_denouncement_categories));
        dialogGetDenouncementCategories.setCancelable(false);
        dialogGetDenouncementCategories.show();
    }

    @Override
    public void dismissGetDenouncementCategoriesDialog() {
        dialogGetDenouncementCategories.dismiss();
    }

    @Override
    public void dismissCreateDenouncementDialog() {
        dialogCreateDenouncement.dismiss();
    }

    @Override
    public boolean checkCameraPermission() {
        // Returns true only when both CAMERA and WRITE_EXTERNAL_STORAGE are granted. Otherwise it
        // asks for those two and READ_EXTERNAL_STORAGE with request code 1, and returns false at
        // once, because the request completes asynchronously.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    },
                    1);
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void showSelectImageView(File imageFile) {
        final CharSequence[] options = { getResources().getString(R.string.dialog_message_take_photo), getResources().getString(R.string.dialog_message_choose_from_gallery)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_message_photo_title));
        builder.setItems(options, (dialog, which) -> {
            // The chosen item is identified by comparing its text with the string resources, so
            // both options must keep distinct texts.
            if (options[which].equals(getResources().getString(R.string.dialog_message_take_photo))) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera only starts when an app can handle ACTION_IMAGE_CAPTURE and the
                // presenter supplied a file. If either is missing, the tap does nothing.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    if (imageFile != null) {
                        currentPhotoPath = imageFile.getAbsolutePath();
                        // FileProvider needs this authority to match a provider declared for the
                        // app. The camera then writes the photo through the content URI into
                        // imageFile.
                        Uri uri = FileProvider.getUriForFile(this, "com.lanberen.siga.provider", imageFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        startActivityForResult(intent, TAKE_PHOTO);
                    }
                }
            } else if (options[which].equals(getResources().getString(R.string.dialog_message_choose_from_gallery))) {
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, GET_FROM_GALLERY);
            }
        });
        builder.show();
    }

    @Override
    public void showDateDialog(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed through
        // unchanged.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(this, (view, selectedYear, selectedMonth, selectedDay) -> {
            // The new Calendar keeps the current time of day. Only its date part ends up in the
            // text.
            Calendar selectedDate= Calendar.getInstance();
            selectedDate.set(Calendar.YEAR, selectedYear);
            selectedDate.set(Calendar.MONTH, selectedMonth);
            selectedDate.set(Calendar.DAY_OF_MONTH,  selectedDay);
            etDate.setText(DateUtil.getTextDayAndMonthAndYear(selectedDate));
        }, year, month, day);
        dialog.show();
    }

    @Override
    public void showHourDialog(Calendar c) {
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // The last argument, true, gives a 24-hour picker. Seconds are zeroed, although the text
        // only carries hour and minute.
        TimePickerDialog dialog = new TimePickerDialog(
                DenouncementActivityV2.this,
                (view, hourOfDay, minuteOfHour) -> {
                    Calendar selectedDate = Calendar.getInstance();
                    selectedDate.set(Calendar.HOUR_OF_DAY,hourOfDay);
                    selectedDate.set(Calendar.MINUTE,minuteOfHour);
                    selectedDate.set(Calendar.SECOND,0);
                    etHour.setText(DateUtil.getTextHourAndMinute(selectedDate));
                }, hour, minute, true);
        dialog.show();
    }

    @Override
    public void closeActivity() {
        finish();
    }

    /**
     * Checks every visible category spinner, the location spinner if present, and the three text
     * fields, without stopping at the first failure. Hidden spinners, which clearSubcategory
     * leaves without an adapter, are skipped.
     */
    public boolean validate() {
        boolean valid = true;

        if(spinnerCategory.getVisibility() == View.VISIBLE && spinnerCategory.getSelectedItemPosition() == 0) {
            valid = false;
            spinnerCategory.requestFocus();
        }

        if(spinnerSubcategoryA.getVisibility() == View.VISIBLE && spinnerSubcategoryA.getSelectedItemPosition() == 0) {
            valid = false;
            spinnerCategory.requestFocus();
        }

        if(spinnerSubcategoryB.getVisibility() == View.VISIBLE && spinnerSubcategoryB.getSelectedItemPosition() == 0) {
            valid = false;
            spinnerCategory.requestFocus();
        }

        // The location spinner is still null before any leaf category is chosen, so the null check
        // comes first.
        if(spinnerDenouncementLocation != null && spinnerDenouncementLocation.getVisibility() == View.VISIBLE && spinnerDenouncementLocation.getSelectedItemPosition() == 0) {
            valid = false;
        }

        // Only an exactly empty text fails; whitespace alone passes.
        if (etDescription.getText().toString().equals("")) {
            valid = false;
            etDescription.setError("Preencha todos os campos");
        }

        if (etDate.getText().toString().equals("")) {
            valid = false;
            etDescription.setError("Preencha todos os campos");
        }

        if (etHour.getText().toString().equals("")) {
            valid = false;
            etDescription.setError("Preencha todos os campos");
        }

        return valid;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or gallery screen returns another result code and adds nothing. Any
        // camera output file is not added in that case.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAKE_PHOTO:
                    if (currentPhotoPath != null) {
                        imageAttachedAdapter.addPath(currentPhotoPath);
                    }
                    break;
                case GET_FROM_GALLERY:
                    try{
                        // The gallery returns a content URI in the Intent. It is turned into a
                        // file path so that camera and gallery photos both reach the adapter as
                        // paths. Any failure on the way is logged and the photo is skipped.
                        String path=getPathFromURI(data.getData());
                        if(path != null){
                            imageAttachedAdapter.addPath(path);
                        }
                    }catch (Exception e){
                        Log.e("FileSelectorActivity", "File select error", e);
                    }
                    break;
            }
        }
    }

    /**
     * Queries the MediaStore DATA column for the URI and returns the value from the first row, or
     * null when the query has no rows.
     */
    public String getPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if(cursor.moveToFirst()){
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
        }
        // Closed on both branches, whether or not a row was found.
        cursor.close();
        return res;
    }
}
