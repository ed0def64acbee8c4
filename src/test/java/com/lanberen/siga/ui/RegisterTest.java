/*
 * Drives the whole registration flow in Robolectric: the login screen's register link shows a
 * terms dialog, accepting it starts RegisterActivity with the terms version, and the test then
 * walks the three ViewPager pages. On each page it first checks that invalid fields stop the pager
 * from moving on, then fixes them and moves forward. Photos come from answering the camera intent
 * with a small bitmap. The final register button must lead to MainActivity with the motorist, both
 * images and the session stored on the server and in SharedPreferencesDS. The helpers reach into
 * the pager's fragments and the activity's shadow, so a page's view must exist before they touch
 * it.
 */
package com.lanberen.siga.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.lanberen.siga.Backend;
import com.lanberen.siga.R;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.ui.activities.LoginActivity;
import com.lanberen.siga.ui.activities.MainActivity;
import com.lanberen.siga.ui.activities.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

/**
 * Registration (J6): terms, the three RegisterActivity steps with their refusals, the camera
 * photos, the multipart register and the login that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void registerRefusesInvalidStepsThenLogsIn() {
        // Called before any screen is built; the same Backend.server() is queried at the end for
        // the stored motorist and its files.
        Backend.server();
        // Granted up front; takePhoto asserts that a photo button's click starts
        // ACTION_IMAGE_CAPTURE as the very next activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register_textView).performClick();
        // The click does not show the dialog synchronously, so Backend.await polls until
        // ShadowDialog holds one.
        Backend.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog terms = ShadowDialog.getLatestDialog();
        ((CheckBox) terms.findViewById(R.id.checkbox_accept_use_terms)).setChecked(true);
        terms.findViewById(R.id.next_button).performClick();
        // Next is pressed with the checkbox ticked, and the login activity starts the
        // registration; its intent carries the terms version, expected to be 22.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(22, intent.getIntExtra("version_user_terms", 0));
        // Built from the captured intent, so RegisterActivity sees the same extras the login
        // screen put there.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        ViewPager pager = register.findViewById(R.id.viewpager);

        View step1 = step(pager, 0);
        String email = UUID.randomUUID() + "@example.com";
        // First pass is deliberately invalid: a digit in the first name, an email with no domain,
        // passwords that differ and no birth date.
        type(step1, R.id.register_firstname_editText, "Ana2");
        type(step1, R.id.register_lastname_editText, "Silva");
        type(step1, R.id.register_address_editText, "Street 5");
        // The phone is typed key by key, each key formatted as it comes.
        EditText phone = step1.findViewById(R.id.register_cellphone_editText);
        for (char digit : "11987654321".toCharArray()) {
            phone.append(String.valueOf(digit));
        }
        // Worked case: the 11 digits "11987654321" end as a two-digit group, a space, five digits,
        // a hyphen and four digits.
        assertEquals("11 98765-4321", phone.getText().toString());
        type(step1, R.id.register_email_editText, "ana@");
        type(step1, R.id.register_password_editText, "abc");
        type(step1, R.id.register_confirmpwd_editText, "abd");
        pager.setCurrentItem(1);
        // Page 1 is invalid, so the request for page 2 leaves the pager on page 0.
        assertEquals(0, pager.getCurrentItem());
        // Every invalid field must carry an error, including the birth date that was never set.
        for (int id : new int[]{R.id.register_firstname_editText, R.id.register_email_editText, R.id.register_confirmpwd_editText,
                R.id.register_password_editText, R.id.register_date_of_birth}) {
            assertNotNull(((EditText) step1.findViewById(id)).getError());
        }
        type(step1, R.id.register_firstname_editText, "Ana");
        // A random address, so the filter at the end finds this run's motorist among all the
        // server holds.
        type(step1, R.id.register_email_editText, email);
        type(step1, R.id.register_password_editText, "secret1");
        type(step1, R.id.register_confirmpwd_editText, "secret1");
        step1.findViewById(R.id.register_date_of_birth).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 4 here is May: the chosen date is 5 May 1990.
        date.updateDate(1990, 4, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work queued by the positive button so the chosen date is in the
        // field before the pager validates again.
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(1);
        assertEquals(1, pager.getCurrentItem());

        View step2 = step(pager, 1);
        ((Spinner) step2.findViewById(R.id.country)).setSelection(1);
        type(step2, R.id.document_id, "123.456.789-00");
        pager.setCurrentItem(2);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(register.getString(R.string.error_documentId_message), ((EditText) step2.findViewById(R.id.document_id)).getError());
        assertEquals(View.VISIBLE, step2.findViewById(R.id.register_document_errorText).getVisibility());
        ((Spinner) step2.findViewById(R.id.country)).setSelection(0);
        // Position 0 with a random document, plus a document photo, is what lets the pager reach
        // page 2.
        type(step2, R.id.document_id, UUID.randomUUID().toString());
        takePhoto(register, step2.findViewById(R.id.register_document_imageButton));
        pager.setCurrentItem(2);
        assertEquals(2, pager.getCurrentItem());

        View step3 = step(pager, 2);
        register.findViewById(R.id.register_button).performClick();
        // Pressing register with no profile photo only shows the profile error text; the press
        // after the photo goes on to the server.
        assertEquals(View.VISIBLE, step3.findViewById(R.id.register_profile_errorText).getVisibility());
        takePhoto(register, step3.findViewById(R.id.register_profile_imageButton));
        register.findViewById(R.id.register_button).performClick();

        // Registration and the login after it finish off the main thread; peek leaves the intent
        // in place for getNextStartedActivity on the next line.
        Backend.await(() -> shadowOf(register).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        JsonObject stored = Backend.server().motorists().stream().filter(m -> m.get("email").getAsString().equals(email)).findFirst().get();
        // The server keeps the typed digits without space or hyphen, behind a "+55" prefix.
        assertEquals("+5511987654321", stored.getAsJsonArray("phones").get(0).getAsString());
        // The record names both images, and each name must resolve to a file on the server.
        assertNotNull(Backend.server().file(stored.get("profileImage").getAsString()));
        assertNotNull(Backend.server().file(stored.get("documentImage").getAsString()));
        // The locally stored motorist has the server's id, and the session is marked logged in.
        assertEquals(stored.get("id").getAsString(), SharedPreferencesDS.getMotorist(register).getId().toString());
        assertTrue(SharedPreferencesDS.isLoggedIn(register));
    }

    private static View step(ViewPager pager, int position) {
        // Reads the root view of the fragment the adapter returns for the position; that view is
        // null unless the fragment has been created.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /**
     * Taps the photo button and hands the camera's thumbnail back to the screen.
     */
    private static void takePhoto(Activity activity, View button) {
        button.performClick();
        // getNextStartedActivity also consumes the intent, so each call pairs with exactly one
        // click.
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The 4x4 bitmap goes under "data", the extra in which an ACTION_IMAGE_CAPTURE result
        // carries its thumbnail.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
    }
}
