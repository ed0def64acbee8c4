/*
 * Drives deliveries (drawer 5), the barcode scanner and collections (drawer 6) through
 * MainActivity with Robolectric, then checks both the records the app keeps locally, read through
 * ReactiveRecordDao, and the JSON that Backend.server() received. setUp grants the permissions,
 * roots external storage at the Documents folder's parent, clears cached FileProvider roots and
 * SigaRestApiV2's static retrofit, logs a motorist in and simulates a GPS fix. Tests that need a
 * company call subscribe before openDrawerEntry. The click and read helpers idle the main looper
 * after each step, and rotate recreates MainActivity from the same controller. As the history test
 * traces, send status 1 shows as sending, 2 as sent and 3 as failed.
 */
package com.lanberen.siga.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.lanberen.siga.Backend;
import com.lanberen.siga.Drawer;
import com.lanberen.siga.R;
import com.lanberen.siga.api.SigaRestApiV2;
import com.lanberen.siga.api.UtilsApi;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.model.Record;
import com.lanberen.siga.persistance.dao.ReactiveRecordDao;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.service.RecordService;
import com.lanberen.siga.service.UserService;
import com.lanberen.siga.ui.activities.CaptureSignature;
import com.lanberen.siga.ui.activities.MainActivity;
import com.lanberen.siga.ui.activities.ZbarBarcodeScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import me.dm7.barcodescanner.zbar.Result;

/**
 * J20-J23: deliveries (drawer 5, Scan and Documents tabs), the barcode scanner and collections
 * (drawer 6), from MainActivity to records.db and the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryAndCollectionTest {

    private Application app;
    private Motorist motorist;
    /**
     * Kept so rotate can recreate the same activity; openDrawerEntry replaces it with a new
     * controller.
     */
    private ActivityController<MainActivity> main;
    /**
     * Reassigned after each rotate and openDrawerEntry, so every helper acts on the screen that is
     * current.
     */
    private MainActivity activity;
    /**
     * The scanner request is kept so returnScan answers that exact intent.
     */
    private Intent scanning;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // MainActivity's requests answered as a user does, so that none is pending when it is recreated.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.POST_NOTIFICATIONS);
        // On a device the public Documents folder lies inside the external storage (FileProvider's root).
        ShadowEnvironment.setExternalStorageDirectory(documents().getParentFile().toPath());
        // Called here as well as after each test, so roots cached earlier in the same JVM never
        // point at another test's storage folder.
        forgetFileProviderRoots();
        // Setting the private static field to null drops whatever Retrofit instance an earlier
        // test left there.
        Field retrofit = SigaRestApiV2.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        retrofit.set(null, null);
        // Kept so collections can later be matched to this motorist through the posted creatorId.
        motorist = Backend.loggedInMotorist(app);
        // The fix is simulated before any activity starts, so the location manager already has one
        // when the screens ask.
        feedLocation();
        // On a device an exception thrown out of a main-thread task ends the app; here it fails the test.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> {
            // Wrapping the exception in an AssertionError turns a crash on the main thread into a
            // failed test.
            throw new AssertionError(e);
        });
    }

    /** FileProvider keeps its roots for the JVM, while each test has its own storage folders. */
    @After
    public void forgetFileProviderRoots() throws Exception {
        // sCache is a private static map in FileProvider, so it is reached by reflection and
        // emptied in place.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void restoreUncaughtExceptionHandler() {
        // Resetting the handler to null keeps this test's handler from reaching a later test on
        // the same thread.
        Thread.currentThread().setUncaughtExceptionHandler(null);
    }

    @Test
    public void deliveryScannedWithPhotosAndSignatureIsStoredAndPosted() throws Exception {
        // The delivery screen needs a subscribed company; without one it shows the no-company
        // dialog (see withoutCompanyTheDeliveryScreenSaysSo).
        subscribe();
        openDrawerEntry(5);
        ZbarBarcodeScanner scanner = openScanner();
        // Three equal reads are needed before the scanner returns; two would leave it open, as the
        // collection test shows.
        read(scanner, "NF-1001");
        read(scanner, "NF-1001");
        read(scanner, "NF-1001");
        returnScan(scanner);
        // The scanned code is written into the Scan tab's document field.
        assertEquals("NF-1001", text(R.id.document_text));
        click(R.id.document_checkBox);
        click(R.id.signature_checkBox);
        click(R.id.continue_button);
        // The screen turns while the camera app, and later the signature, is in front.
        rotate();
        // This first photo is taken after continuing with the document box checked, and the post
        // below expects it as the single entry in documents.
        takePhoto();

        // The signature screen is the next activity started for a result after the photo.
        Intent signing = shadowOf(activity).getNextStartedActivityForResult().intent;
        rotate();
        CaptureSignature signature = Robolectric.buildActivity(CaptureSignature.class, signing).setup().get();
        ((EditText) signature.findViewById(R.id.responsible_name)).setText("Maria Souza");
        // The first child of signature_pad receives one ACTION_DOWN at (5, 5), which is enough for
        // the save below to return a signature.
        View pad = ((ViewGroup) signature.findViewById(R.id.signature_pad)).getChildAt(0);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        signature.findViewById(R.id.save_signature).performClick();
        // The signature's own result intent is handed back to MainActivity as the answer to its
        // request.
        shadowOf(activity).receiveResult(signing, Activity.RESULT_OK, shadowOf(signature).getResultIntent());
        shadowOf(getMainLooper()).idle();

        // Each add_photo starts the camera again. These two photos make up the two posted
        // attachments, and a rotation falls between them.
        click(R.id.add_photo);
        takePhoto();
        click(R.id.add_photo);
        rotate();
        takePhoto();
        click(R.id.save_button);

        // Saving returns to the Scan tab once the record is posted.
        Backend.await(() -> activity.findViewById(R.id.continue_button) != null);
        // Send status 2 means the record is stored as sent.
        assertEquals(2, storedRecords().get(0).getSendStatusCode());
        JsonObject posted = posted(storedRecords().get(0).getId());
        assertEquals("NF-1001", posted.get("documentId").getAsString());
        // Status "0" marks a delivery as delivered, the same pair that store() writes together
        // with "DELIVERED".
        assertEquals("0", posted.get("status").getAsString());
        assertEquals("Maria Souza", posted.get("signatureResponsibleName").getAsString());
        assertNotNull(posted.get("signature"));
        assertEquals(1, posted.getAsJsonArray("documents").size());
        assertEquals(2, posted.getAsJsonArray("attachments").size());
    }

    @Test
    public void notDeliveredNeedsAReasonAndTheLastOneIsTyped() {
        subscribe();
        openDrawerEntry(5);
        // Reason 6 is the last entry of the reason spinner, the one that shows the free-text
        // field.
        deliver("NF-2001", 6);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.incomplete_text).getVisibility());
        click(R.id.save_button);
        // Saving without a typed reason sets the validation error on the field and stores nothing.
        assertEquals(app.getString(R.string.delivery_validation_error), ((EditText) activity.findViewById(R.id.incomplete_text)).getError());
        assertTrue(storedRecords().isEmpty());
        ((EditText) activity.findViewById(R.id.incomplete_text)).setText("gate closed");
        click(R.id.save_button);
        Backend.await(() -> activity.findViewById(R.id.continue_button) != null);

        // Reason 2 is a fixed reason, so the text field stays hidden.
        deliver("NF-2002", 2);
        assertEquals(View.GONE, activity.findViewById(R.id.incomplete_text).getVisibility());
        click(R.id.save_button);
        Backend.await(() -> activity.findViewById(R.id.continue_button) != null);
        // Each stored record is mapped to its posted JSON in the order the DAO returns them;
        // NF-2001 is expected first.
        List<JsonObject> posted = storedRecords().stream().map(r -> posted(r.getId())).collect(Collectors.toList());
        // The typed reason is posted in upper case as the observation.
        assertEquals("GATE CLOSED", posted.get(0).get("observation").getAsString());
        assertEquals("Refused by recipient", posted.get(1).get("observation").getAsString());
        assertEquals("1", posted.get(1).get("status").getAsString());
        assertEquals("NOT DELIVERED", posted.get(1).get("statusText").getAsString());
    }

    @Test
    public void withoutCompanyTheDeliveryScreenSaysSo() {
        // No subscribe call here, so the motorist has no company.
        openDrawerEntry(5);
        ((EditText) activity.findViewById(R.id.document_text)).setText("NF-3001");
        click(R.id.continue_button);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals(app.getString(R.string.dialog_no_company_associated_title), title.getText().toString());
        assertTrue(storedRecords().isEmpty());

        // A company that ended the association on the server: the refused post is said so.
        subscribe();
        // The server drops the company while the local motorist still lists it, so the app posts
        // and the server refuses.
        UtilsApi.getAssociateAccountApiService(app)
                .requestCompanyUnsubscription("11222333000181", UserService.getToken(app)).blockingFirst();
        openDrawerEntry(5);
        ((EditText) activity.findViewById(R.id.document_text)).setText("NF-3002");
        click(R.id.continue_button);
        click(R.id.save_button);
        Backend.await(() -> activity.findViewById(R.id.continue_button) != null);
        assertEquals(app.getString(R.string.delivery_error_title), ShadowToast.getTextOfLatestToast());
        // Send status 3 marks the refused delivery as failed.
        assertEquals(3, storedRecords().get(0).getSendStatusCode());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void historyShowsSendStatusResendsAndDeletes() {
        subscribe();
        // Each stored record gets today's date at 14:05:00 and the given send status (3 failed, 2
        // sent, 1 sending).
        Record failed = store("NF-4001", 3);
        store("NF-4002", 2);
        store("NF-4003", 1);
        ListView list = history();
        // Newest first: sending, sent, failed.
        assertArrayEquals(new int[]{R.drawable.ic_delivery_sending, R.drawable.ic_delivery_success,
                R.drawable.ic_delivery_error}, icons(list));
        // Each was created today at 14:05; tabs are 42 dp high, 84 px at xhdpi.
        assertEquals("14:05:00", ((TextView) list.getChildAt(0).findViewById(R.id.date)).getText().toString());
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        // The xhdpi qualifier scales the tab height: 42 dp times 2 gives 84 px.
        assertEquals(84, tabs.getChildAt(0).getLayoutParams().height);

        // Row 2 is the failed NF-4001; the first action on a failed row resends it.
        chooseAction(list, 2, 0);
        Backend.await(() -> icons(list)[2] == R.drawable.ic_delivery_success);
        assertEquals("NF-4001", posted(failed.getId()).get("documentId").getAsString());

        // The row and action indexes depend on the list's order after the resend. The assertion
        // below requires these two choices to remove NF-4002 and NF-4001 and keep NF-4003.
        chooseAction(list, 1, 0);
        chooseAction(list, 0, 1);
        assertEquals(List.of("NF-4003"), storedRecords().stream().map(Record::getDocumentId).collect(Collectors.toList()));
        // A send of the stored record from elsewhere reaches the row through the broadcast.
        new RecordService(activity, storedRecords().get(0)).sendRecord();
        Backend.await(() -> Arrays.equals(icons(list), new int[]{R.drawable.ic_delivery_success}));
    }

    @Test
    public void collectionScannedNeedsThreeEqualReadsAndIsSentAtOnce() {
        subscribe();
        openDrawerEntry(6);
        // With this box checked, a scanned collection is posted as soon as the scan returns.
        click(R.id.send_after_scan_checkBox);
        ((Spinner) activity.findViewById(R.id.collection_type)).setSelection(1);
        ZbarBarcodeScanner scanner = openScanner();
        assertFalse(read(scanner, "COL-1"));
        assertFalse(read(scanner, "COL-1"));
        // A different read starts the count again.
        assertFalse(read(scanner, "COL-2"));
        assertFalse(read(scanner, "COL-2"));
        // The third equal read of COL-2 finishes the scanner, even though two COL-1 reads came
        // before.
        assertTrue(read(scanner, "COL-2"));
        returnScan(scanner);

        // The wait is on the server's records, because the post happens without a save click.
        Backend.await(() -> Backend.server().records().stream()
                .anyMatch(r -> r.get("documentId").getAsString().equals("COL-2")));
        JsonObject posted = posted(storedRecords().get(0).getId());
        assertEquals("1", posted.get("status").getAsString());
        assertEquals("NOT COLLECTED", posted.get("statusText").getAsString());
    }

    @Test
    public void collectionTypedIsSentOnNewlineAndEnter() {
        subscribe();
        openDrawerEntry(6);
        EditText code = activity.findViewById(R.id.collection_id);
        // A trailing newline in the text triggers the send. The field is cleared once the send
        // completes, which is what the wait below detects.
        code.setText("COL-10\n");
        Backend.await(() -> code.getText().length() == 0);
        assertEquals("COL-10", posted(storedRecords().get(0).getId()).get("documentId").getAsString());

        // Typed on a keyboard: each key reaches the field, and one Enter sends once.
        code.setText("COL-1");
        // The cursor must sit at the end so that the key press appends "1", making "COL-11".
        code.setSelection(code.length());
        press(code, KeyEvent.KEYCODE_1);
        press(code, KeyEvent.KEYCODE_ENTER);
        Backend.await(() -> code.getText().length() == 0);
        assertEquals("COL-11", posted(storedRecords().get(1).getId()).get("documentId").getAsString());
        // Exactly two posts by this motorist: the newline sent once and the Enter sent once, with
        // no duplicate.
        assertEquals(2, Backend.server().records().stream()
                .filter(r -> r.get("creatorId").getAsString().equals(motorist.getId().toString())).count());
        // Both are kept as sent, and the history deletes a sent one.
        ListView list = history();
        assertArrayEquals(new int[]{R.drawable.ic_delivery_success, R.drawable.ic_delivery_success}, icons(list));
        // The first action on a sent row deletes it.
        chooseAction(list, 0, 0);
        assertEquals(1, storedRecords().size());
    }

    @Test
    public void collectionWithoutCompanyShowsTheCompanyMessage() {
        openDrawerEntry(6);
        ((EditText) activity.findViewById(R.id.collection_id)).setText("COL-20");
        click(R.id.submit_button);
        // The wait runs until a snackbar appears in the activity's views.
        Backend.await(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals(app.getString(R.string.collection_error_account),
                ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        // The refused collection is kept as failed; once subscribed, the history resends it.
        subscribe();
        ListView list = history();
        assertArrayEquals(new int[]{R.drawable.ic_delivery_error}, icons(list));
        // Row 0 is the failed record, and the first action resends it now that the company is
        // subscribed.
        chooseAction(list, 0, 0);
        Backend.await(() -> icons(list)[0] == R.drawable.ic_delivery_success);
    }

    @Test
    public void sendsAnsweredAfterTheScreenTurnedEndQuietly() throws Exception {
        subscribe();
        openDrawerEntry(5);
        ((EditText) activity.findViewById(R.id.document_text)).setText("NF-6001");
        click(R.id.continue_button);
        // The click is made without idling the looper, so the send's answer stays queued for the
        // main thread.
        activity.findViewById(R.id.save_button).performClick();
        // The sending dialog is captured before the rotation destroys the activity that owns it.
        Dialog sending = ShadowDialog.getLatestDialog();
        // awaitSent polls the database off the looper, so the success is stored while its
        // main-thread callback is still pending.
        awaitSent("NF-6001");
        rotate();
        // Any exception thrown when the queued answer runs after the rotation would reach the
        // uncaught handler from setUp and fail the test.
        assertFalse(sending.isShowing());

        // The collection screen is opened on the recreated activity without creating a new
        // controller.
        Drawer.choose(activity, 6);
        ((EditText) activity.findViewById(R.id.collection_id)).setText("COL-30");
        activity.findViewById(R.id.submit_button).performClick();
        awaitSent("COL-30");
        rotate();
        // Idling runs the collection's pending answer after the rotation.
        shadowOf(getMainLooper()).idle();
        // The answer reached no screen: the recreated one still shows the code.
        assertEquals("COL-30", text(R.id.collection_id));
    }

    /** Subscribes the motorist to a company, as AssociateAccountActivity does. */
    private void subscribe() {
        // The same company identifier is unsubscribed in withoutCompanyTheDeliveryScreenSaysSo.
        // blockingFirst waits for the server's answer.
        Motorist answer = UtilsApi.getAssociateAccountApiService(app)
                .requestCompanySubscription("11222333000181", UserService.getToken(app)).blockingFirst();
        // Only the subscriber list is copied onto the motorist logged in during setUp, and the
        // result is stored as the local motorist.
        motorist.setSubscribers(answer.getSubscribers());
        SharedPreferencesDS.setMotorist(motorist, app);
    }

    private void openDrawerEntry(int position) {
        // Each call builds and sets up a new MainActivity, and the earlier controller is dropped
        // without being destroyed.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        Drawer.choose(activity, position);
    }

    /** The device turns: MainActivity is recreated from its saved state. */
    private void rotate() {
        // recreate returns the same controller. Its get() gives the new instance.
        activity = main.recreate().get();
    }

    /** Waits, without running the main looper, until the app has stored the post's success. */
    private void awaitSent(String document) throws InterruptedException {
        // Up to 500 tries, 20 ms apart, gives about ten seconds. On timeout it returns without
        // failing, and the assertions that follow catch the miss.
        for (int i = 0; i < 500 && storedRecords().stream()
                .noneMatch(r -> r.getDocumentId().equals(document) && r.getSendStatusCode() == 2); i++) {
            Thread.sleep(20);
        }
    }

    /** The Documents tab of the delivery history (drawer 5). */
    private ListView history() {
        // A new MainActivity is opened on drawer 5, and tab index 1 is Documents.
        openDrawerEntry(5);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        shadowOf(getMainLooper()).idle();
        // The history list is the ListView with id listView on the Documents tab.
        return activity.findViewById(R.id.listView);
    }

    /** From the Scan tab to the scanned screen: not delivered, with the given reason. */
    private void deliver(String document, int reason) {
        ((EditText) activity.findViewById(R.id.document_text)).setText(document);
        click(R.id.continue_button);
        ((Spinner) activity.findViewById(R.id.status_spinner)).setSelection(1);
        shadowOf(getMainLooper()).idle();
        ((Spinner) activity.findViewById(R.id.incomplete_spinner)).setSelection(reason);
        shadowOf(getMainLooper()).idle();
    }

    private ZbarBarcodeScanner openScanner() {
        click(R.id.scan_button);
        // Consumes the scanner request started by scan_button and builds the scanner from that
        // intent.
        scanning = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ZbarBarcodeScanner.class, scanning).setup().get();
    }

    /** One read of the scanner stand-in; true when the scanner returns the code. */
    private static boolean read(ZbarBarcodeScanner scanner, String code) {
        // Each read builds a Result holding the code and passes it to the scanner's result
        // handler.
        Result result = new Result();
        result.setContents(code);
        scanner.handleResult(result);
        // Idling one second of looper time lets the scanner's delayed tasks run, such as finishing
        // after the third equal read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return scanner.isFinishing();
    }

    private void returnScan(ZbarBarcodeScanner scanner) {
        // The scanner's recorded result code and intent are delivered to MainActivity for the
        // saved request.
        shadowOf(activity).receiveResult(scanning, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        shadowOf(getMainLooper()).idle();
    }

    /** Answers the camera the app started: the picture is written where the app asked for it. */
    private void takePhoto() throws Exception {
        // Reads the request without answering it first; it must be the camera's image capture
        // intent.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picture is always written to Documents/record.png. REPLACE_EXISTING lets the three
        // photos of one delivery reuse the name.
        File target = new File(documents(), "record.png");
        target.getParentFile().mkdirs();
        Files.copy(Backend.image(app, "camera").toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The data intent is null because the picture is already in the file the app named.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
    }

    private static void press(View view, int key) {
        // A down and an up are both dispatched, so the key registers as one full press.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    private void chooseAction(ListView list, int row, int action) {
        // Clicking the row opens the action dialog. Its item at the action index is chosen, then
        // the looper is idled so the choice takes effect.
        shadowOf(list).performItemClick(row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        shadowOf(getMainLooper()).idle();
    }

    /** The send-status icons of the rows on screen. */
    private static int[] icons(ListView list) {
        // Idling first lets pending list updates, such as a broadcast about a send, redraw the
        // rows before they are read.
        shadowOf(getMainLooper()).idle();
        int[] icons = new int[list.getChildCount()];
        for (int i = 0; i < icons.length; i++) {
            ImageView status = list.getChildAt(i).findViewById(R.id.send_status);
            // getCreatedFromResId gives the drawable resource set on each row's status icon, which
            // is compared with the ic_delivery_* ids.
            icons[i] = shadowOf(status.getDrawable()).getCreatedFromResId();
        }
        return icons;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static File documents() {
        // This resolves under the external storage directory set in setUp.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    private void feedLocation() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.55);
        fix.setLongitude(-46.63);
        // The fix is stamped with the current time.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private Record store(String document, int sendStatus) {
        Calendar afternoon = Calendar.getInstance();
        // The day comes from Robolectric's clock, and the time is fixed at 14:05:00, so the
        // history row shows "14:05:00".
        afternoon.setTimeInMillis(ShadowSystem.currentTimeMillis());
        afternoon.set(Calendar.HOUR_OF_DAY, 14);
        afternoon.set(Calendar.MINUTE, 5);
        afternoon.set(Calendar.SECOND, 0);
        // A new random id per record. Type, status and statusText match a delivered delivery.
        Record record = new Record.Builder().id(UUID.randomUUID()).documentId(document).type("ENTREGA")
                .created(afternoon.getTimeInMillis()).generated(System.currentTimeMillis()).status("0").statusText("DELIVERED").build();
        // The send status is set before storing, so the history shows the chosen icon without any
        // send.
        record.setSendStatusCode(sendStatus);
        return ReactiveRecordDao.createRecord(record.getId(), record, app).toBlocking().first();
    }

    private List<Record> storedRecords() {
        // A blocking read of every locally stored record.
        return ReactiveRecordDao.getRecords(app).toBlocking().first();
    }

    private static JsonObject posted(UUID id) {
        // Finds the posted JSON with the record's id. If none was posted, get() throws
        // NoSuchElementException.
        return Backend.server().records().stream().filter(r -> r.get("id").getAsString().equals(id.toString()))
                .findFirst().get();
    }
}
