/*
 * Exercises DenouncementActivityV2: open waits for the categories from the server, choose picks
 * spinner entries by their text, and send presses the register button and waits for the screen to
 * finish. Successful sends are checked both in the server's denouncement list and in the local
 * database read by stored(). The server list is counted from a size taken before the test, since
 * it may already hold entries. Refusals keep the screen open with a toast, while failed sends show
 * an error toast and finish. setUp resets SigaRestApiV2's static Retrofit, grants permissions and
 * logs a motorist in before every test.
 */
package com.lanberen.siga.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.lanberen.siga.Backend;
import com.lanberen.siga.R;
import com.lanberen.siga.api.SigaRestApiV2;
import com.lanberen.siga.model.Denouncement;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.persistance.dao.ReactiveDenouncementDao;
import com.lanberen.siga.persistance.datasource.DenouncementDataSource;
import com.lanberen.siga.ui.activities.MainActivity;
import com.lanberen.siga.view.activities.DenouncementActivityV2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * J24: a denouncement with photos, from the drawer of MainActivity to denouncements.db and the
 * backend stand-in; the refused and failed sends.
 */
@RunWith(RobolectricTestRunner.class)
public class DenouncementTest {

    /**
     * Compared literally with the refusal toast and the description error, so it must match the
     * app's text exactly.
     */
    private static final String FILL_ALL = "Preencha todos os campos";
    private Application app;
    private Motorist motorist;

    @Before
    public void setUp() throws Exception {
        resetRetrofit();
        app = RuntimeEnvironment.getApplication();
        // Granted before the motorist is logged in and before any screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        motorist = Backend.loggedInMotorist(app);
    }

    @Test
    public void denouncementWithPhotoIsStoredAndPosted() throws Exception {
        giveLocation();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.toolbar_back_button).performClick();
        // idleFor also advances the main looper's clock, so delayed tasks due within the second
        // run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView drawer = main.findViewById(R.id.drawerView);
        // Drawer item 7 is the one expected to start the denouncement screen.
        drawer.performItemClick(drawer, 7, 7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DenouncementActivityV2 screen = open(shadowOf(main).getNextStartedActivity());

        // Each choose idles the looper, so the next spinner already has the entries that depend on
        // this choice.
        choose(screen.findViewById(R.id.spinner_category), "Road conditions");
        choose(screen.findViewById(R.id.spinner_subcategoryA), "Pothole");
        choose(screen.findViewById(R.id.spinner_subcategoryB), "Large");
        choose(screen.findViewById(R.id.spinner_location), "On the road");
        screen.findViewById(R.id.et_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MARCH keeps the zero-based month right; with the 08:05 chosen below, this is
        // the moment later compared with "generated".
        date.updateDate(2026, Calendar.MARCH, 31);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.et_hour).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(8, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.et_description)).setText("Deep hole in the right lane");
        // The switch starts off; one click makes the send anonymous, as asserted below.
        screen.findViewById(R.id.sw_anonymous).performClick();

        // A photo from the camera, written where the app asked for it.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registers a camera activity for capture intents, so the package manager resolves
        // ACTION_IMAGE_CAPTURE to a handler.
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        screen.findViewById(R.id.layout_add_photos).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent capture = shadowOf(screen).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The image is written under the last path segment of the app's EXTRA_OUTPUT URI in the
        // external Pictures directory, so the name must match the file the app expects.
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        Files.copy(Backend.image(app, "pothole").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // A full capture writes to the given URI, so the result carries no data intent.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);

        // Counted before sending, because the server's list may already hold entries.
        int before = Backend.server().denouncements().size();
        send(screen);

        List<JsonObject> posted = Backend.server().denouncements();
        assertEquals(before + 1, posted.size());
        JsonObject sent = posted.get(before);
        assertEquals(motorist.getId().toString(), sent.get("motoristId").getAsString());
        // The category goes as a three-element array: category, then the two subcategories.
        assertEquals("[\"Road conditions\",\"Pothole\",\"Large\"]", sent.get("category").toString());
        assertEquals("On the road", sent.get("location").getAsString());
        assertTrue(sent.get("anonymous").getAsBoolean());
        Calendar when = Calendar.getInstance();
        when.clear();
        // clear() zeroes seconds and milliseconds, so the value is exactly 2026-03-31 08:05 in the
        // local time zone.
        when.set(2026, Calendar.MARCH, 31, 8, 5);
        assertEquals(when.getTimeInMillis(), sent.get("generated").getAsLong());
        // -23.5 is the latitude giveLocation supplied.
        assertEquals(-23.5, sent.get("latitude").getAsDouble(), 1e-9);
        assertEquals(1, sent.getAsJsonArray("attachmentFiles").size());
        List<Denouncement> stored = stored();
        assertEquals(1, stored.size());
        // The local record has the same id as the posted one.
        assertEquals(sent.get("id").getAsString(), stored.get(0).getId().toString());
        assertEquals("Deep hole in the right lane", stored.get(0).getDescription());
    }

    @Test
    public void missingFieldsAreRefused() {
        int before = Backend.server().denouncements().size();
        DenouncementActivityV2 screen = open(null);
        EditText description = screen.findViewById(R.id.et_description);

        // No category, then no subcategory, then no location, then no description.
        description.setText("Followed by a car");
        refused(screen);
        choose(screen.findViewById(R.id.spinner_category), "Safety");
        refused(screen);
        choose(screen.findViewById(R.id.spinner_subcategoryA), "Threat");
        refused(screen);
        choose(screen.findViewById(R.id.spinner_location), "At a stop");
        // Cleared last, so the description is the one missing field, and it gets the error.
        description.setText("");
        refused(screen);
        assertEquals(FILL_ALL, description.getError().toString());

        assertEquals(before, Backend.server().denouncements().size());
        assertEquals(0, stored().size());
    }

    @Test
    public void anotherChoiceDropsTheOldSubcategories() {
        giveLocation();
        int before = Backend.server().denouncements().size();
        DenouncementActivityV2 screen = potholeLarge(open(null));
        // Changing subcategory A after "Pothole"/"Large" must drop the second subcategory: the
        // send carries null in its place.
        choose(screen.findViewById(R.id.spinner_subcategoryA), "Missing signs");
        choose(screen.findViewById(R.id.spinner_location), "On the road");
        ((EditText) screen.findViewById(R.id.et_description)).setText("Stop sign gone");
        send(screen);
        // On a fresh screen, picking "Other" after a full pothole choice drops both subcategories.
        send(filled(potholeLarge(open(null))));

        List<JsonObject> posted = Backend.server().denouncements();
        assertEquals("[\"Road conditions\",\"Missing signs\",null]", posted.get(before).get("category").toString());
        assertEquals("[\"Other\",null,null]", posted.get(before + 1).get("category").toString());
    }

    @Test
    public void failedSendShowsTheErrorAndCloses() throws Exception {
        int before = Backend.server().denouncements().size();
        String error = app.getString(R.string.dialog_denouncement_message_error);

        // No position known: nothing is stored or posted.
        send(filled(open(null)));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored().size());

        // Server unreachable: the categories cannot load, and a send is stored but not posted.
        giveLocation();
        DenouncementActivityV2 screen = filled(open(null));
        // The URL is saved for restoring; port 1 on loopback refuses connections, and
        // resetRetrofit makes the client pick up the new URL.
        String url = System.getProperty("siga.api.url");
        System.setProperty("siga.api.url", "http://127.0.0.1:1");
        try {
            resetRetrofit();
            // The categories were loaded before the switch; this send is stored locally but cannot
            // be posted.
            send(screen);
            assertEquals(error, ShadowToast.getTextOfLatestToast());
            assertEquals(1, stored().size());

            // A screen opened now cannot load its categories and must finish with their own error
            // message.
            DenouncementActivityV2 unloaded = Robolectric.buildActivity(DenouncementActivityV2.class).setup().get();
            Backend.await(unloaded::isFinishing);
            assertEquals(app.getString(R.string.dialog_denouncement_categories_message_error), ShadowToast.getTextOfLatestToast());
        } finally {
            // The saved URL is restored and the client rebuilt, so later tests reach the server
            // again.
            System.setProperty("siga.api.url", url);
            resetRetrofit();
        }
        // Neither failure reached the server.
        assertEquals(before, Backend.server().denouncements().size());
    }

    @Test
    public void storedDenouncementStreamsComplete() {
        Denouncement denouncement = new Denouncement();
        denouncement.setId(UUID.randomUUID());
        // test() subscribes and checks at once, so each stream must emit one value and complete
        // synchronously; after a create and an update there is still only one row.
        ReactiveDenouncementDao.createDenouncement(denouncement.getId(), denouncement, app).test().assertValueCount(1).assertComplete();
        ReactiveDenouncementDao.updateDenouncement(denouncement.getId(), denouncement, app).test().assertValueCount(1).assertComplete();
        ReactiveDenouncementDao.getDenouncements(app).test().assertValue(list -> list.size() == 1).assertComplete();
    }

    /** The screen as the intent opens it, once its categories have loaded. */
    private static DenouncementActivityV2 open(Intent intent) {
        // A null intent is allowed and builds the screen with its default intent.
        DenouncementActivityV2 screen = Robolectric.buildActivity(DenouncementActivityV2.class, intent).setup().get();
        Spinner category = screen.findViewById(R.id.spinner_category);
        // The category adapter is set only once the categories have loaded.
        Backend.await(() -> category.getAdapter() != null);
        return screen;
    }

    private static DenouncementActivityV2 filled(DenouncementActivityV2 screen) {
        choose(screen.findViewById(R.id.spinner_category), "Other");
        choose(screen.findViewById(R.id.spinner_location), "At the company");
        ((EditText) screen.findViewById(R.id.et_description)).setText("Unsafe loading bay");
        return screen;
    }

    private static DenouncementActivityV2 potholeLarge(DenouncementActivityV2 screen) {
        choose(screen.findViewById(R.id.spinner_category), "Road conditions");
        choose(screen.findViewById(R.id.spinner_subcategoryA), "Pothole");
        choose(screen.findViewById(R.id.spinner_subcategoryB), "Large");
        return screen;
    }

    private static void choose(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are matched with equals against the name, so a different item type or text
            // never matches.
            if (name.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An entry not offered fails the test at once, rather than sending with a wrong choice.
        throw new AssertionError(name + " not offered");
    }

    private static void send(DenouncementActivityV2 screen) {
        screen.findViewById(R.id.bt_register_ocurrence).performClick();
        // Successful and failed sends both end with the screen finishing.
        Backend.await(screen::isFinishing);
    }

    private static void refused(DenouncementActivityV2 screen) {
        // Exactly one new toast must appear, and it must be the refusal text.
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(R.id.bt_register_ocurrence).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(FILL_ALL, ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    private void giveLocation() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.5);
        fix.setLongitude(-46.6);
        // Stamped with the current time, so the fix is recent.
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    private List<Denouncement> stored() {
        // Opens and closes its own data source on each call, reading the database the screen
        // writes to.
        DenouncementDataSource db = new DenouncementDataSource(app);
        db.open();
        List<Denouncement> denouncements = db.getDenouncements();
        db.close();
        return denouncements;
    }

    private static void resetRetrofit() throws Exception {
        java.lang.reflect.Field retrofit = SigaRestApiV2.class.getDeclaredField("retrofit");
        // Same reset as SettingsJobsTest.setUp: clearing the static field makes the next API call
        // build a new client for the current URL and application.
        retrofit.setAccessible(true);
        retrofit.set(null, null);
    }
}
