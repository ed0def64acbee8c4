/*
 * Exercises the profile screen in MainActivity and EditProfileActivity under Robolectric, with a
 * motorist logged in through the Backend helper and stored with UserService. logIn grants
 * permissions, enables the GPS and network providers and stores the motorist, and each test builds
 * its activity only after that. Edits are made through the real views and dialogs, then checked on
 * both sides: the JSON the server holds, read through Backend.serverMotorist, and the copy
 * UserService keeps. Results of EditProfileActivity are passed back to MainActivity by hand with
 * receiveResult. The main looper is idled after clicks so posted work has run before asserting.
 */
package com.lanberen.siga.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.lanberen.siga.Backend;
import com.lanberen.siga.R;
import com.lanberen.siga.api.SigaRestApi;
import com.lanberen.siga.model.DriverLicense;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.service.UserService;
import com.lanberen.siga.ui.activities.EditProfileActivity;
import com.lanberen.siga.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * J10 (view the profile) and J11 (edit it, and the forced CPF fix), from MainActivity as
 * LoginActivity opens it for a motorist logged in on the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * A CPF the edit screen accepts; invalidCpfMustBeFixed swaps it in for the rejected one.
     */
    private static final String VALID_CPF = "529.982.247-25";

    private final Application app = RuntimeEnvironment.getApplication();
    private Motorist motorist;

    /**
     * A logged-in Brazilian motorist with a valid CPF and, as the register screens give it, a
     * phone.
     */
    @Before
    public void logIn() {
        // Every permission the screens touch is granted up front, so no grant request breaks into
        // the flows under test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        motorist = Backend.loggedInMotorist(app);
        // The phone list is replaced with a fresh mutable list holding one number.
        // deleteRemovesTheTappedPhone appends to it, and editProfile expects its added phone at
        // index 1.
        List<String> phones = new ArrayList<>();
        phones.add("+5511987654321");
        motorist.setPhones(phones);
        // Stored again because the phone was set after Backend returned the motorist.
        UserService.setMotorist(motorist, app);
    }

    @Test
    public void viewProfile() {
        MainActivity main = openMain().get();
        // A motorist with a valid CPF gets no dialog on opening, unlike the one in
        // invalidCpfMustBeFixed.
        assertNull(ShadowDialog.getLatestDialog());

        assertEquals("Ana Silva", text(main, R.id.profile_text));
        assertEquals("Ana Silva", text(main, R.id.profile_name_textView));
        assertEquals(motorist.getDocumentId(), text(main, R.id.document_text));
        // The date of birth is held as epoch milliseconds and expected as day/month/year,
        // formatted in the JVM's default time zone.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(motorist.getDateOfBirth())),
                text(main, R.id.profile_dob_textView));
        assertEquals(motorist.getAddress().getComplete(), text(main, R.id.profile_address_textView));
        // The email is expected in the view with id trip_destination.
        assertEquals(motorist.getEmail(), text(main, R.id.trip_destination));
        ImageView picture = main.findViewById(R.id.profile_imageView);
        // Picasso loads the picture asynchronously, so the test waits for a drawable instead of
        // checking at once.
        awaitPicasso(() -> picture.getDrawable() != null);

        main.findViewById(R.id.document_layout).performClick();
        Dialog document = ShadowDialog.getLatestDialog();
        assertTrue(document.isShowing());
        ImageView documentImage = document.findViewById(R.id.image);
        awaitPicasso(() -> documentImage.getDrawable() != null);
    }

    @Test
    public void editProfile() {
        // The last name changes on the server meanwhile; the app, which still shows the old one,
        // must not send it back unless the user changes it.
        Motorist elsewhere = new Motorist();
        elsewhere.setId(motorist.getId());
        elsewhere.setLastName("Souza");
        // The change is written straight to the server and blocked on, so the server's last name
        // differs from the copy the app holds.
        SigaRestApi.updateProfileMotorist(app, elsewhere, null, null).toBlocking().first();
        MainActivity main = openMain().get();
        main.findViewById(R.id.edit_profile).performClick();
        // The intent MainActivity started for a result both builds the editor and later carries
        // its result back.
        Intent editIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, editIntent).setup().get();

        ((EditText) edit.findViewById(R.id.first_name)).setText("Beatriz");
        ((Spinner) edit.findViewById(R.id.marital_status)).setSelection(1);
        ((EditText) edit.findViewById(R.id.spouse_name)).setText("Carlos");
        ((Spinner) edit.findViewById(R.id.driver_license)).setSelection(2);
        ((EditText) edit.findViewById(R.id.drivers_license_number)).setText("04512345678");
        // The phone is added through the dialog; together with the one from logIn, the list then
        // has 2 rows.
        edit.findViewById(R.id.add_phone).performClick();
        AlertDialog addPhone = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) addPhone.findViewById(R.id.phone)).setText("21 99876 5432");
        addPhone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((RecyclerView) edit.findViewById(R.id.phone_list)).getAdapter().getItemCount());

        // An 8x8 bitmap is returned in the "data" extra as the camera result, while the gallery
        // result below carries a file URI for an image the Backend helper makes.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        pickImage(edit, R.id.profile_image, R.id.edit_photo_camera, new Intent().putExtra("data", photo));
        pickImage(edit, R.id.image_document, R.id.edit_photo_gallery,
                new Intent().setData(Uri.fromFile(Backend.image(app, "new-document"))));

        edit.findViewById(R.id.update_profile).performClick();
        // Saving completes asynchronously, so the test waits until the editor is finishing.
        Backend.await(edit::isFinishing);
        // The editor is expected to finish with result code 4, which is handed to MainActivity
        // further down.
        assertEquals(4, shadowOf(edit).getResultCode());

        JsonObject stored = Backend.serverMotorist(motorist);
        assertEquals("Beatriz", stored.get("firstName").getAsString());
        // Marital status position 1 is expected to be stored as Married, and driver licence
        // position 2 as category B.
        assertEquals("Married", stored.get("maritalStatus").getAsString());
        assertEquals("Carlos", stored.get("spouseName").getAsString());
        assertEquals("B", stored.getAsJsonObject("driverLicense").get("category").getAsString());
        // The entered "21 99876 5432" is stored as +5521998765432, after the logIn phone at index
        // 0.
        assertEquals("+5521998765432", stored.getAsJsonArray("phones").get(1).getAsString());
        // Souza survives because the user never touched the last name.
        assertEquals("Souza", stored.get("lastName").getAsString());

        Motorist saved = UserService.getMotorist(app);
        assertEquals("Beatriz", saved.getFirstName());
        // Both uploaded images get new URLs, and the local copy matches what the server stored.
        assertNotEquals(motorist.getUrlProfileImage(), saved.getUrlProfileImage());
        assertEquals(stored.get("urlProfileImage").getAsString(), saved.getUrlProfileImage());
        assertNotEquals(motorist.getUrlDocumentImage(), saved.getUrlDocumentImage());
        assertEquals(stored.get("urlDocumentImage").getAsString(), saved.getUrlDocumentImage());

        // After the result is passed back and the looper is idled, the header should read "Beatriz
        // Silva".
        shadowOf(main).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Beatriz Silva", text(main, R.id.profile_text));
        assertEquals("Beatriz Silva", text(main, R.id.profile_name_textView));
    }

    @Test
    public void deleteRemovesTheTappedPhone() {
        // Three phones: the logIn one at row 0, then these two; the editor is built only after the
        // motorist is stored again.
        motorist.getPhones().add("+5521998765432");
        motorist.getPhones().add("+5531912345678");
        UserService.setMotorist(motorist, app);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        RecyclerView phones = edit.findViewById(R.id.phone_list);
        // Deleting row 0 and then row 1 turns [logIn phone, +5521998765432, +5531912345678] into
        // [+5521998765432] and then [+5521998765432], leaving the number asserted below.
        for (int row : new int[] {0, 1}) {
            phones.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.iv_delete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The idle lets the adapter update before the next row is looked up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, phones.getAdapter().getItemCount());
        assertEquals("+5521998765432", ((TextView) phones.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.phone)).getText().toString());
    }

    @Test
    public void photoDialogOpenWhenTheScreenIsRecreatedClosesWithIt() {
        ActivityController<EditProfileActivity> controller = Robolectric.buildActivity(EditProfileActivity.class).setup();
        controller.get().findViewById(R.id.profile_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The photo dialog is open when the activity is recreated; the new instance should not
        // hold a fragment tagged DIALOG_FRAGMENT.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT"));
    }

    @Test
    public void invalidCpfMustBeFixed() {
        // A CPF the app rejects should bring up a prompt as soon as MainActivity opens.
        motorist.setDocumentId("123.456.789-00");
        UserService.setMotorist(motorist, app);
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.message_dialog_edit_profile),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // Confirming the prompt should start EditProfileActivity for a result.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent editIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(EditProfileActivity.class.getName(), editIntent.getComponent().getClassName());
        // MainActivity is paused while the editor is in front and resumed only after the result
        // arrives, the order the system would use.
        controller.pause();

        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, editIntent).setup().get();
        EditText document = edit.findViewById(R.id.document_id);
        // Saving with the rejected CPF still in the field sets an error on it and keeps the editor
        // open.
        edit.findViewById(R.id.update_profile).performClick();
        assertEquals(app.getString(R.string.error_documentId_message), document.getError().toString());
        assertFalse(edit.isFinishing());

        document.setText(VALID_CPF);
        edit.findViewById(R.id.update_profile).performClick();
        Backend.await(edit::isFinishing);
        assertEquals(VALID_CPF, Backend.serverMotorist(motorist).get("documentId").getAsString());

        // Dialogs are cleared so any dialog seen after resuming is new; none should appear now
        // that the CPF is valid.
        ShadowDialog.reset();
        shadowOf(main).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(VALID_CPF, text(main, R.id.document_text));
    }

    @Test
    public void licenceCategoryAloneIsSavedWithoutAnAddress() {
        DriverLicense licence = new DriverLicense();
        licence.setCategory("B");
        licence.setDocumentId("04512345678");
        motorist.setDriverLicense(licence);
        // Without an address, saving must still succeed when only the licence changes.
        motorist.setAddress(null);
        UserService.setMotorist(motorist, app);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        ((Spinner) edit.findViewById(R.id.driver_license)).setSelection(3);
        edit.findViewById(R.id.update_profile).performClick();
        Backend.await(edit::isFinishing);

        assertEquals("C", UserService.getMotorist(app).getDriverLicense().getCategory());
        assertEquals("C", Backend.serverMotorist(motorist).getAsJsonObject("driverLicense").get("category").getAsString());
    }

    @Test
    public void offlineSaveSendsNothingUntilOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so connectivity can be restored later in the test.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the app counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.first_name)).setText("Beatriz");
        edit.findViewById(R.id.update_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Offline, a toast with the connectivity message appears, the latest dialog is not
        // showing, the editor stays open and the server still has Ana.
        assertEquals(app.getString(R.string.dialog_connectivity_message), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(edit.isFinishing());
        assertEquals("Ana", Backend.serverMotorist(motorist).get("firstName").getAsString());

        // Saved again once online, the edit is sent.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        edit.findViewById(R.id.update_profile).performClick();
        Backend.await(edit::isFinishing);
        assertEquals("Beatriz", Backend.serverMotorist(motorist).get("firstName").getAsString());
    }

    private ActivityController<MainActivity> openMain() {
        Intent intent = new Intent(app, MainActivity.class);
        // The profile image extra is set on the intent MainActivity is started with.
        intent.putExtra("profile_image", motorist.getProfileImage());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Idling runs posted startup work, so a CPF prompt, if any, is already showing when
        // callers look.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Opens EditImageProfileDialog from the image view, takes the photo from the camera or
     * gallery button, hands the result back and saves it.
     */
    private static void pickImage(EditProfileActivity edit, int imageView, int source, Intent result) {
        edit.findViewById(imageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(source).performClick();
        // The intent started by the camera or gallery button is answered with RESULT_OK and the
        // given data before save is tapped.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        dialog.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Picasso hands finished images to the main thread in batches after a delay on the clock, so
     * the clock moves on while waiting.
     */
    private static void awaitPicasso(java.util.function.BooleanSupplier loaded) {
        Backend.await(() -> {
            // Each check advances the main looper's clock by 300 ms, running any batch that came
            // due, before testing the condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return loaded.getAsBoolean();
        });
    }
}
