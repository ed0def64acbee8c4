/*
 * Hosts the driver's main screen: a navigation drawer whose rows swap fragments into
 * R.id.content_fragment or open other activities, a toolbar status chip drawn from the driver
 * status stored in SharedPreferencesDS, and a full-screen message that replaces the content while
 * location permission is refused. A drawer tap only records a row position, and the actual swap
 * happens later in the toggle's onDrawerClosed, by comparing that position with the one currently
 * shown. Once the location permissions are granted, it starts LocationService as a foreground
 * service, unless it is already running or the driver is occupied. onCreate must find the two
 * content layouts before it calls checkPermissions, because a result can toggle them straight
 * away. A broadcast receiver, the emergency callback and the profile edit result all refresh the
 * shared status and profile views.
 */
package com.lanberen.siga.ui.activities;

import android.Manifest.permission;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanberen.siga.R;
import com.lanberen.siga.api.SigaRestApi;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.model.Status;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.service.GPSConfigService;
import com.lanberen.siga.service.LocationService;
import com.lanberen.siga.service.UserService;
import com.lanberen.siga.ui.adapters.DrawerAdapter;
import com.lanberen.siga.ui.dialog.StatusDialog;
import com.lanberen.siga.ui.fragments.ChatFragment;
import com.lanberen.siga.ui.fragments.CollectionFragment;
import com.lanberen.siga.ui.fragments.DeliveryFragment;
import com.lanberen.siga.ui.fragments.EmergencyFragment;
import com.lanberen.siga.ui.fragments.MapFragment;
import com.lanberen.siga.ui.fragments.ProfileFragment;
import com.lanberen.siga.ui.fragments.TripFragment;
import com.lanberen.siga.util.FingerprintUtil;
import com.lanberen.siga.util.FontManager;
import com.lanberen.siga.util.ImageUtil;
import com.lanberen.siga.util.ServiceUtil;
import com.lanberen.siga.util.StringUtil;
import com.lanberen.siga.view.activities.DenouncementActivityV2;

import java.util.ArrayList;
import java.util.List;

import rx.schedulers.Schedulers;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class MainActivity extends AppCompatActivity {

    private ListView drawerView;
    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private ActionBarDrawerToggle drawerToggle;
    private FragmentManager fragmentManager;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private Context context;
    private Motorist motorist;
    private TextView profileText;
    /**
     * Drawer row the user tapped last; header clicks set it to 0, and logout sets it to 9, which
     * no screen uses.
     */
    private int currentClickPosition;
    /**
     * Row whose screen is on display; it differs from currentClickPosition only between a tap and
     * the drawer closing.
     */
    private int previousClickPosition;
    private TextView statusText;
    private BroadcastReceiver updateStatusProfile;
    private RelativeLayout statusLayout;
    /**
     * Status snapshot taken at creation; startLocationService reads it to skip starting the
     * service when the driver is OCCUPIED.
     */
    private Status status;
    /**
     * Built once by locationServicesEnabled and reused, so repeated resumes never stack location
     * dialogs.
     */
    private Dialog alertDialogLocationDisable;
    private String[] drawerListViewItems;
    /**
     * Non-null while the document prompt is up; doubles as the guard that keeps validateEditCPF
     * from opening a second one.
     */
    private AlertDialog.Builder dialogValidateCPF;
    private final int PERMISSION_REQUEST_PERMISSIONS_CODE = 1;
    /**
     * Own code for the background-location request, so its answer never reaches the
     * foreground-permission branch of onRequestPermissionsResult.
     */
    private final int PERMISSION_REQUEST_BACKGROUND_LOCATION_CODE = 5;
    private ImageView menuToggle;
    private final int REQUEST_APP_SETTINGS = 2;
    /**
     * Request code sent to EditProfileActivity; UPDATE_PROFILE is the result code that activity
     * must return for the header to refresh.
     */
    private int REQUEST_EDIT_PROFILE = 3;
    private int UPDATE_PROFILE = 4;
    private ImageView profileImage;
    private RelativeLayout relativeLayoutDefault;
    private RelativeLayout relativeLayoutGPSDisable;
    private Button provideLocationPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = SharedPreferencesDS.getDriverStatus(this);
        // The stored status becomes AVAILABLE, but the status field keeps the NONE snapshot read
        // just above.
        if (status.getStatus() == Status.NONE)
            SharedPreferencesDS.setDriverStatus(this, new Status(Status.AVAILABLE, false));

        // These views must exist before checkPermissions runs, since it can call
        // fullScreenMessageLocationPermission at once.
        relativeLayoutDefault = findViewById(R.id.relativeLayoutDefault);
        relativeLayoutGPSDisable = findViewById(R.id.relativeLayoutGPSDisable);
        provideLocationPermission = findViewById(R.id.provide_permission_location_button);
        // Opens this app's system details page; REQUEST_APP_SETTINGS makes onActivityResult
        // recheck permissions when the user comes back.
        provideLocationPermission.setOnClickListener(v -> startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())), REQUEST_APP_SETTINGS));

        checkPermissions();

        context = this;
        Typeface typefaceOpenSans = FontManager.getTypeface(this, "fonts/OpenSans-Regular.ttf");
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setTypeface(typefaceOpenSans);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        fragmentManager = getSupportFragmentManager();
        drawerView = findViewById(R.id.drawerView);
        statusText = findViewById(R.id.toolbar_status_text);
        statusLayout = findViewById(R.id.toolbar_status_layout);
        // Needs statusText, statusLayout, toolbar and context, which are all assigned above.
        setStatusProfile();
        menuToggle = findViewById(R.id.toolbar_back_button);
        // drawerLayout is only assigned further down in onCreate; the lambda reads the field when
        // it is clicked, by which time it is set.
        menuToggle.setOnClickListener(view -> drawerLayout.openDrawer(Gravity.LEFT));

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // On recreation the FragmentManager restores the previous fragment itself, so the profile
        // screen is only installed on first creation.
        if (savedInstanceState == null) {
            Fragment fragment = new ProfileFragment();
            fragmentManager.beginTransaction().replace(R.id.content_fragment, fragment).commit();
            currentClickPosition = 0;//Menu profile
            previousClickPosition = 0;//Menu profile

        }
        // Row position equals array index plus one because the header takes position 0: emergency
        // is 1, settings 8 and logout 9, matching the switch in onDrawerClosed.
        drawerListViewItems = new String[]{
                getString(R.string.menu_emergency),
                getString(R.string.menu_messages),
                getString(R.string.menu_map),
                getString(R.string.menu_trips),
                getString(R.string.menu_delivery),
                getString(R.string.menu_collection),
                getString(R.string.menu_denouncement),
                getString(R.string.menu_settings),
                getString(R.string.menu_logout)
        };

        // Same R.id.drawerView as drawerView, so the header and adapter set here and the click
        // listener set through drawerView all belong to one list.
        drawerListView = findViewById(R.id.drawerView);

        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.listview_header_drawer,
                drawerListView, false);

        // The header name below comes from this stored motorist, so it must be loaded before the
        // header is filled.
        motorist = SharedPreferencesDS.getMotorist(context);
        new GPSConfigService(context).initRemoteConfigListener();
        profileImage = header.findViewById(R.id.profile_image);
        setImageProfile();
        // Header clicks only select row 0; ProfileFragment is committed when the drawer finishes
        // closing.
        View.OnClickListener callProfileFragment = view -> {
            currentClickPosition = 0;
            drawerLayout.closeDrawers();
        };
        profileText = header.findViewById(R.id.profile_text);
        profileText.setText(motorist.getFirstName() + " " + motorist.getLastName());
        profileText.setTypeface(typefaceOpenSans);
        header.findViewById(R.id.layout_image_profile).setOnClickListener(callProfileFragment);
        profileText.setOnClickListener(callProfileFragment);
        TextView editProfileText = header.findViewById(R.id.edit_profile);
        editProfileText.setOnClickListener(view -> {
            drawerLayout.closeDrawers();
            startActivityForResult(new Intent(MainActivity.this, EditProfileActivity.class), REQUEST_EDIT_PROFILE);

        });

        // Added as non-selectable, so the header takes position 0 and shifts every menu item down
        // by one.
        drawerListView.addHeaderView(header, null, false);
        drawerListView.setAdapter(new DrawerAdapter(drawerListViewItems, this));
        drawerView.setOnItemClickListener((adapterView, view, position, id) -> {
            // Position 9 is the logout entry (the header occupies position 0)
            if (position == 9) {
                Status status = SharedPreferencesDS.getDriverStatus(context);

                // Logout is allowed only while the stored status ranks below IN_SERVICE.
                if (status.getStatus() < Status.IN_SERVICE) {
                    SigaRestApi service = new SigaRestApi();

                    // The server logout runs on an io thread and nothing waits for it; the local
                    // logout and navigation below go ahead whatever its outcome.
                    service.logout(motorist, context)
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribe(
                                    integer -> {
                                        Log.i("MainActivity", "logged out");
                                    },
                                    error -> {
                                    },
                                    () -> {
                                    }
                            );

                    // Clears the local session, opens LoginActivity and finishes this activity;
                    // the return skips the position bookkeeping below.
                    UserService.logout(context);
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                    finish();
                    invalidateOptionsMenu();
                    return;
                } else {
                    // After this dialog, execution falls through and stores 9 as
                    // currentClickPosition; no case handles 9, so the screen shown stays the same.
                    AlertDialog.Builder alertDialog =
                            new AlertDialog.Builder(context, R.style.AppTheme_MaterialDialogTheme);
                    alertDialog.setTitle("");
                    alertDialog.setMessage(context.getString(R.string.dialog_cannot_logout));
                    alertDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = alertDialog.create();
                    dialog.show();
                }
            }
            // Records only the tapped row; the fragment change waits for onDrawerClosed, so it
            // does not happen while the drawer is still animating.
            currentClickPosition = position;
            drawerLayout.closeDrawers();
        });


        drawerLayout = findViewById(R.id.drawer_layout);
        // The two string resources act as the toggle's open and close content descriptions.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.dialog_error_response_message, R.string.dialog_error_duplicate_user_header) {
            // Swaps content only when the recorded row differs from the one shown: with Map (3)
            // showing, tapping Trips (4) commits TripFragment and sets previous to 4, while
            // tapping Map again changes nothing.
            public void onDrawerClosed(View view) {
                Fragment fragment = null;
                if (currentClickPosition != previousClickPosition) {
                    switch (currentClickPosition) {
                        case 0:
                            fragment = new ProfileFragment();
                            toolbarTitle.setText(getString(R.string.menu_profile));
                            break;
                        case 1:
                            EmergencyFragment emergencyFragment = new EmergencyFragment();
                            fragment = emergencyFragment;
                            // When the emergency screen finishes, it goes back to the profile,
                            // resets both positions to 0 and redraws the status chip, which the
                            // emergency may have changed.
                            emergencyFragment.setInEmergency(() -> {
                                toolbarTitle.setText(getString(R.string.menu_profile));
                                previousClickPosition = 0;
                                currentClickPosition = 0;
                                fragmentManager.beginTransaction().replace(R.id.content_fragment, new ProfileFragment()).commit();
                                setStatusProfile();
                            });

                            toolbarTitle.setText(getString(R.string.menu_emergency));
                            break;
                        case 2:
                            fragment = new ChatFragment();
                            toolbarTitle.setText(getString(R.string.menu_messages));
                            break;
                        case 3:
                            fragment = new MapFragment();
                            toolbarTitle.setText(getString(R.string.menu_map));
                            break;
                        case 4:
                            fragment = new TripFragment();
                            toolbarTitle.setText(getString(R.string.menu_trips));
                            break;
                        case 5:
                            // Reloads the motorist from storage so the field is current when the
                            // delivery screen opens.
                            motorist = SharedPreferencesDS.getMotorist(context);
                            fragment = new DeliveryFragment();
                            toolbarTitle.setText(getString(R.string.menu_delivery));
                            break;
                        case 6:
                            fragment = new CollectionFragment();
                            toolbarTitle.setText(getString(R.string.menu_collection));
                            break;
                        case 7:
                            // Rows 7 and 8 launch activities instead of fragments; resetting
                            // currentClickPosition to previous keeps the current screen and lets
                            // the same row be tapped again later.
                            Intent intent = new Intent(getApplicationContext(), DenouncementActivityV2.class);
                            startActivity(intent);
                            invalidateOptionsMenu();
                            currentClickPosition = previousClickPosition;
                            break;
                        case 8:
                            intent = new Intent(getApplicationContext(), SettingsActivity.class);
                            startActivity(intent);
                            invalidateOptionsMenu();
                            currentClickPosition = previousClickPosition;
                            break;
                    }

                    // previousClickPosition moves only when a fragment was actually committed, so
                    // activity rows and logout leave it unchanged.
                    if (fragment != null) {
                        fragmentManager.beginTransaction().replace(R.id.content_fragment, fragment).commit();

                        if (currentClickPosition != 7)
                            previousClickPosition = currentClickPosition;
                        previousClickPosition = currentClickPosition;
                    }
                }
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

                super.onDrawerSlide(drawerView, slideOffset);
                // Raises the drawer above the content and relays out on every slide step, so the
                // drawer is drawn on top while it moves.
                drawerLayout.bringChildToFront(drawerView);
                drawerLayout.requestLayout();
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_action_menu);
        drawerToggle.setDrawerIndicatorEnabled(true);

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerBroadcastUpdateStatusProfile();

        showDialogActivateFingerprintLogin();
        // A recreation (a rotation, say) brings back the launch extras; the chat opens only once.
        if (savedInstanceState == null)
            validateOpenChatActivity();

    }

    private void validateOpenChatActivity() {
        // The push extras must carry chatName, chatId, chatDate and chatDateLastMessage; the two
        // dates must be decimal strings, because Long.parseLong throws NumberFormatException on
        // null or other text.
        Bundle dataPush = getIntent().getExtras();

        if (dataPush != null && dataPush.containsKey("chatName")) {
            Intent intent = new Intent(context, ChatMessageActivity.class);

            Log.i("Teste", dataPush.getString("chatName"));
            intent.putExtra("chatName", dataPush.getString("chatName"));

            Log.i("Teste", dataPush.getString("chatId"));
            intent.putExtra("chatId", dataPush.getString("chatId"));

            Log.i("Teste", dataPush.getString("chatDate"));
            intent.putExtra("chatDate", Long.parseLong(dataPush.getString("chatDate")));

            Log.i("Teste", dataPush.getString("chatDateLastMessage"));
            intent.putExtra("chatDateLastMessage", Long.parseLong(dataPush.getString("chatDateLastMessage")));
            // NEW_TASK with CLEAR_TOP clears any activities above an existing ChatMessageActivity
            // in its task before delivering these extras.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
        }
    }

    private void showDialogActivateFingerprintLogin() {
        // Offered only while fingerprint login is off and FingerprintUtil accepts the device
        // settings; it cannot be cancelled, so the user must pick a button.
        if (!SharedPreferencesDS.getStatusFingerprintLogIn(context)
                && FingerprintUtil.checkFingerPrintSettings(context)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            dialog.setTitle(R.string.dialog_fingerprintID_title);
            dialog.setMessage(R.string.dialog_fingerprintID_message);
            dialog.setCancelable(false);
            dialog.setPositiveButton(R.string.dialog_fingerprintID_activate, (d, w) ->
                    SharedPreferencesDS.setFingerprintLogIn(context, true)
            );

            dialog.setNegativeButton(R.string.text_button_cancel, (d, w) -> {
                // Declining also clears the stored fingerprint email.
                SharedPreferencesDS.setEmailFingerPrintLogIn(context, null);
                d.dismiss();
            });

            dialog.show();
        }
    }

    private void validateEditCPF() {
        // Runs on every onResume; for Brazilian drivers with an invalid CPF it keeps asking until
        // the document passes StringUtil.CPFIsValid.
        if (motorist.getCountry().equals("br") && !StringUtil.CPFIsValid(motorist.getDocumentId())
                && dialogValidateCPF == null) {
            dialogValidateCPF = new AlertDialog.Builder(this);

            dialogValidateCPF.setMessage(R.string.message_dialog_edit_profile);
            dialogValidateCPF.setCancelable(false);
            dialogValidateCPF.setPositiveButton(R.string.edit_profile_text_button,
                    (dialog, which) -> {
                        startActivityForResult(new Intent(MainActivity.this, EditProfileActivity.class), REQUEST_EDIT_PROFILE);
                    });

            // Clearing the builder on dismiss lets the next resume ask again if the document is
            // still invalid.
            dialogValidateCPF.setOnDismissListener(dialogInterface -> dialogValidateCPF = null);

            dialogValidateCPF.show();
        }
    }


    private void showMessageNoAssociatedCompanies() {
        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(this, R.style.AppTheme_MaterialDialogTheme);
        alertDialog.setTitle(this.getString(R.string.dialog_no_company_associated_title));
        alertDialog.setMessage(this.getString(R.string.dialog_no_company_associated_body));

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    private void setImageProfile() {
        // The URL comes from UserService's motorist, not from the motorist field; Picasso loads it
        // into profileImage asynchronously.
        ImageUtil.getPicasso(getApplicationContext())
                .load(UserService.getMotorist(getApplicationContext())
                        .getUrlProfileImage())
                .into(profileImage);
    }

    /**
     * A broadcast with either action redraws the status chip from the stored status.
     */
    private void registerBroadcastUpdateStatusProfile() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.update_profile.action");
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");

        updateStatusProfile = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MainActivity.this.setStatusProfile();
            }
        };

        registerReceiver(updateStatusProfile, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(updateStatusProfile);
    }

    /**
     * If any permission is missing, all of them are requested in one call; otherwise the location
     * service starts at once. POST_NOTIFICATIONS is only added from API 33 on.
     */
    private void checkPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add(permission.ACCESS_COARSE_LOCATION);
        permissions.add(permission.ACCESS_FINE_LOCATION);
        permissions.add(permission.CALL_PHONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(permission.POST_NOTIFICATIONS);
        }
        if (hasNotAllPermissions(permissions)) {
            String[] permission = new String[permissions.size()];
            ActivityCompat.requestPermissions(this, permissions.toArray(permission), PERMISSION_REQUEST_PERMISSIONS_CODE);
        } else {
            startLocationService();
        }
    }

    /**
     * Returns true as soon as one permission is not granted, without stopping the loop early; an
     * empty list gives false.
     */
    private boolean hasNotAllPermissions(final List<String> permissions) {
        boolean notAllPermission = false;
        for (String per : permissions) {
            if (ActivityCompat.checkSelfPermission(this, per) != PERMISSION_GRANTED) {
                notAllPermission = true;
            }
        }
        return notAllPermission;
    }

    /**
     * API 29 is the level where background location became its own permission.
     */
    private boolean isApi29OrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    private void startLocationService() {
        // Background location is requested separately, and only once the foreground permissions
        // are granted. The service is started without waiting for this answer, and its own request
        // code keeps a refusal from reading as a refused foreground permission.
        if (isApi29OrHigher() && ActivityCompat.checkSelfPermission(this, permission.ACCESS_BACKGROUND_LOCATION) != PERMISSION_GRANTED) {
            String[] permissions = {permission.ACCESS_BACKGROUND_LOCATION};
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_BACKGROUND_LOCATION_CODE);
        }

        // The service is detected by its class name string, so renaming LocationService requires
        // updating this literal as well.
        if (!ServiceUtil.isServiceRunning("com.lanberen.siga.service.LocationService",
                getApplicationContext()) && status.getStatus() != Status.OCCUPIED) {
            ContextCompat.startForegroundService(this, new Intent(MainActivity.this, LocationService.class));
        }
        // Reaching this point means the foreground permissions are granted, so the normal content
        // replaces the permission message.
        fullScreenMessageLocationPermission(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode, resultCode, intentData);
        // Coming back from the app settings page rechecks the permissions, which either starts the
        // service or keeps the message up.
        if (requestCode == REQUEST_APP_SETTINGS) {
            checkPermissions();
        } else if (requestCode == REQUEST_EDIT_PROFILE && resultCode == UPDATE_PROFILE) {
            updateProfile();

        }
    }

    /**
     * Reloads the stored motorist, refreshes the header name and photo, and forces the profile
     * screen with both positions reset to 0 so the drawer state matches what is shown.
     */
    private void updateProfile() {
        motorist = SharedPreferencesDS.getMotorist(context);
        profileText.setText(motorist.getFirstName() + " " + motorist.getLastName());
        setImageProfile();

        Fragment fragment = new ProfileFragment();
        fragmentManager.beginTransaction().replace(R.id.content_fragment, fragment).commit();
        currentClickPosition = 0;//Menu profile
        previousClickPosition = 0;//Menu profile


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only grantResults[0] is checked, which is coarse location, the first permission
        // checkPermissions requests; the background-location code has no case here, so its answer
        // is ignored.
        switch (requestCode) {
            case PERMISSION_REQUEST_PERMISSIONS_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PERMISSION_GRANTED) {
                    startLocationService();
                    fullScreenMessageLocationPermission(false);
                } else {
                    // permission denied,boo! Disable the
                    // functionality that depends on this permission.
                    fullScreenMessageLocationPermission(true);
                }

                break;
        }
    }

    /**
     * The two layouts are always switched together, so exactly one of them is visible.
     */
    private void fullScreenMessageLocationPermission(boolean show) {
        if (show) {
            relativeLayoutGPSDisable.setVisibility(View.VISIBLE);
            relativeLayoutDefault.setVisibility(View.GONE);
        } else {
            relativeLayoutGPSDisable.setVisibility(View.GONE);
            relativeLayoutDefault.setVisibility(View.VISIBLE);

        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Returns the toggle's answer, so any item other than the drawer icon is reported as
     * unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        return drawerToggle.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // locationServicesEnabled runs first and may show its dialog; when it returns false the &&
        // short-circuits, and the service notification is left in place.
        if (locationServicesEnabled(context) && LocationService.getInstance() != null) {
            LocationService.getInstance().cancelNotificationLocationDisable();
        }
        validateEditCPF();

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted with id 0 each time this screen comes to the front.
        mNotificationManager.cancel(0);
    }

    /**
     * Location counts as enabled only when both the GPS and network providers are on; when either
     * is off, the reused dialog is shown unless it is already visible.
     */
    private boolean locationServicesEnabled(final Context context) {
        boolean enable = true;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if ((!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

            enable = false;

            if (alertDialogLocationDisable == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.dialog_activate_location_services_header));
                builder.setMessage(context.getString(R.string.dialog_activate_location_services_body));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system location settings; returning calls onResume, which
                        // checks the providers again.
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
                alertDialogLocationDisable = builder.create();
                alertDialogLocationDisable.setCanceledOnTouchOutside(false);
            }
            if (!alertDialogLocationDisable.isShowing()) {
                alertDialogLocationDisable.show();
            }
        }
        return enable;
    }

    /**
     * Reads the stored status fresh rather than using the status field, and builds a new
     * StatusDialog each call whose click listener replaces the previous one.
     */
    private void setStatusProfile() {
        StatusDialog statusDialog = new StatusDialog(this, statusText, toolbar, statusLayout);
        statusLayout.setOnClickListener(v -> statusDialog.showDialog());
        Status motoristStatus = SharedPreferencesDS.getDriverStatus(this);

        switch (motoristStatus.getStatus()) {
            case Status.OCCUPIED:
                statusText.setText(context.getString(R.string.status_occupied));
                statusLayout.setBackgroundResource(R.drawable.bg_status_occupied);
                break;
            case Status.AVAILABLE:
                statusText.setText(context.getString(R.string.status_available));
                statusLayout.setBackgroundResource(R.drawable.bg_status_available);
                break;
            case Status.IN_SERVICE:
                statusText.setText(context.getString(R.string.status_in_service));
                statusLayout.setBackgroundResource(R.drawable.bg_status_in_service);
                break;
            // Emergency gets its own text but reuses the occupied background.
            case Status.IN_EMERGENCY:
                statusText.setText(context.getString(R.string.status_in_emergency));
                statusLayout.setBackgroundResource(R.drawable.bg_status_occupied);
                break;
            // Any other value, NONE included, is drawn the same as IN_SERVICE.
            default:
                statusText.setText(context.getString(R.string.status_in_service));
                statusLayout.setBackgroundResource(R.drawable.bg_status_in_service);
                break;
        }
    }

}
