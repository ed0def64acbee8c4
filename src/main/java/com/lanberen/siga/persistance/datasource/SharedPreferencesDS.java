/*
 * Keeps app settings and session state as key-value entries in one private SharedPreferences file
 * named by FILE. Every method is static and takes a Context. Each setter opens an editor, writes
 * its keys and commits synchronously, and each getter returns a fixed default when its key is
 * missing. Numbers, flags and strings are stored directly, while Status, Motorist and the
 * Subscriber list are stored as JSON text through the shared Gson instance. clearMotorist and
 * clearFingerprintLogIn reset groups of these keys together.
 */
package com.lanberen.siga.persistance.datasource;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.model.Status;
import com.lanberen.siga.model.Subscriber;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class SharedPreferencesDS {

    /**
     * Every method opens this name in private mode, whether through the helpers below or by
     * calling context.getSharedPreferences directly, so all of them read and write the same
     * entries.
     */
    private static String FILE = "com.lanberen.siga";
    private static String PERMISSION_DISCLOSURE_ACCEPTED= "permissionDisclosureAccepted";

    /**
     * Defaults to false, so the disclosure counts as not accepted until
     * setPermissionDisclosureAccepted has committed.
     */
    public static boolean isPermissionDisclosureAccepted(Context context) {
        return getPrivateSharedPreferences(context).getBoolean(PERMISSION_DISCLOSURE_ACCEPTED, false);
    }

    /**
     * Can only store true. commit writes synchronously, so a read right after it sees the new
     * value.
     */
    public static void setPermissionDisclosureAccepted(Context context) {
        getPrivateSharedPreferences(context).edit().putBoolean(PERMISSION_DISCLOSURE_ACCEPTED, true).commit();
    }

    /**
     * Called only by the two disclosure methods. The other methods pass the same name and mode to
     * context.getSharedPreferences themselves.
     */
    private static SharedPreferences getPrivateSharedPreferences(Context context) {
        return getSharedPreferences(context, FILE, Context.MODE_PRIVATE);
    }
    private static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }

    /**
     * Login values for setLoginStatus. isLoggedIn treats only LOG_IN (1) as logged in, so both an
     * unset status (-1) and LOG_OUT (0) read as logged out. Nothing in this class checks that a
     * stored status is one of these constants.
     */
    public static int LOG_OUT = 0;
    public static int LOG_IN = 1;
    public static int TRIP_AVAILABLE = 3;
    public static int TRIP_BUSY = 4;
    public static int TRIP_ARRIVE_ORIGIN = 5;
    public static int TRIP_DEPART_ORIGIN = 6;
    public static int TRIP_STOP = 7;
    public static int TRIP_RESTART = 8;
    public static int TRIP_ARRIVE_DESTINATION = 9;
    public static int TRIP_DELIVERED = 10;
    public static int TRIP_DELAYED = 11;
    public static int TRIP_DEPART_DESTINATION = 12;

    /**
     * getUserStatus returns -1 when no user status has been stored, a value distinct from both of
     * these constants.
     */
    public static int USER_STATUS_AVAILABLE = 1;
    public static int USER_STATUS_BUSY = 2;

    public static int getUserStatus(Context context) {
        SharedPreferences settings;
        int status = -1;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        status = settings.getInt("user_status", -1);
        return status;
    }

    public static void setUserStatus(Context context,int status) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putInt("user_status", status);
        editor.commit();
    }

    public static int getLoginStatus(Context context) {
        SharedPreferences settings;
        int status = -1;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // Reads the same key that isLoggedIn checks; -1 means setLoginStatus has never been
        // called.
        status = settings.getInt("login_status", -1);
        return status;
    }

    public static void setLoginStatus(Context context, int status) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putInt("login_status", status);
        editor.commit();
    }

    public static boolean isLoggedIn(Context context) {
        SharedPreferences settings;
        int status = -1;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // Same key and default as getLoginStatus, so the result equals getLoginStatus(context) ==
        // LOG_IN.
        status = settings.getInt("login_status", -1);
        if(status == LOG_IN){
            return true;
        }else{
            return false;
        }
    }

    public static void setServiceBaseStartTime(Context context, long date){
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putLong("service_base_start_time",date);
        editor.commit();
    }

    public static long getServiceBaseStartTime(Context context){
        long status = 0;
        SharedPreferences settings;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // Returns 0 when nothing was stored, so an unset base start time cannot be told apart from
        // a stored 0.
        status = settings.getLong("service_base_start_time",0);
        return status;
    }

    public static void setServiceTime(Context context, long time){
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putLong("service_time",time);
        editor.commit();
    }

    public static long getServiceTime(Context context){
        long time = 0;
        SharedPreferences settings;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // As with the base start time, a missing value reads as 0.
        time = settings.getLong("service_time",0);
        return time;
    }

    // Method to set the service status
    public static void setServiceStatus(Context context, int status){
        // service_status is a key separate from login_status and user_status. getServiceStatus
        // returns -1 until this has been called.
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putInt("service_status",status);
        editor.commit();
    }

    public static int getServiceStatus(Context context){
        int status = -1;
        SharedPreferences settings;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        status = settings.getInt("service_status",-1);
        return status;
    }

    // Method to keep drivers status
    public static void setDriverStatus(Context context, Status status) {
        // The Status is stored as JSON under status_driver_status. A null status is written as the
        // text "null", which getDriverStatus reads back as null.
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putString("status_driver_status", gson.toJson(status));
        editor.commit();
    }

    /**
     * Shared by every JSON entry. As a static field it is set when the class is initialized,
     * before any method runs, so setDriverStatus above can use it.
     */
    public static Gson gson = new Gson();

    public static Status getDriverStatus(Context context) {
        SharedPreferences settings;
        Status status;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // With nothing stored, the "{}" default makes Gson return a new Status with default field
        // values rather than null.
        status = gson.fromJson(settings.getString("status_driver_status", "{}"), Status.class);
        return status;
    }

    // Method to keep trips status
    public static void setTripStatus(Context context, Status status) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        // Same JSON scheme as the driver status but under its own key, so the two statuses never
        // overwrite each other.
        editor.putString("status_trip_status", gson.toJson(status));
        editor.commit();
    }

    public static Status getTripStatus(Context context) {
        SharedPreferences settings;
        Status status;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // Returns an empty Status when unset, not null.
        status = gson.fromJson(settings.getString("status_trip_status", "{}"), Status.class);
        return status;
    }

    public static void setFingerprintLogIn(Context context, boolean fingerprintLogin){
        // This flag is kept apart from the stored email and password; clearFingerprintLogIn resets
        // all three.
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putBoolean("status_fingerprint_login", fingerprintLogin);
        editor.commit();
    }

    public static boolean getStatusFingerprintLogIn(Context context){
        SharedPreferences settings;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // Defaults to false.
        return settings.getBoolean("status_fingerprint_login", false);
    }

    public static void setPasswordFingerPrintLogIn(Context context, String password){
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putString("password_fingerprint_login", password);
        editor.commit();
    }

    public static String getPasswordFingerPrintLogIn(Context context){
        SharedPreferences settings;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // Returns null when no password is stored, including after clearFingerprintLogIn.
        return settings.getString("password_fingerprint_login", null);
    }

    public static void setEmailFingerPrintLogIn(Context context, String email){
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putString("email_fingerprint_login", email);
        editor.commit();
    }

    public static String getEmailFingerPrintLogIn(Context context){
        SharedPreferences settings;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // Returns null when no email is stored, including after clearFingerprintLogIn.
        return settings.getString("email_fingerprint_login", null);
    }

    public static void clearFingerprintLogIn(Context context){
        // Sets the flag to false and removes the email and password, because putString with null
        // removes a key. Each of the three setters commits on its own, so this makes three
        // separate writes.
        setFingerprintLogIn(context, false);
        setEmailFingerPrintLogIn(context, null);
        setPasswordFingerPrintLogIn(context, null);
    }

    public static void setMaxSpeedAllowed(Context context, int maxSpeed) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        // The put that follows in the same edit determines the stored value.
        editor.remove("max_speed_allowed");
        editor.putInt("max_speed_allowed", maxSpeed);
        editor.commit();
    }

    public static int getMaxSpeedAllowed(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // Defaults to 80 when no limit has been stored.
        return settings.getInt("max_speed_allowed", 80);
    }

    public static void setEmergencyPhone(Context context, String phoneNumber) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.remove("emergency_phone");
        editor.putString("emergency_phone", phoneNumber);
        editor.commit();
    }

    public static String getEmergencyPhone(Context context) {
        SharedPreferences settings;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // Returns a fixed default number when no emergency phone has been stored.
        return settings.getString("emergency_phone", "0800 000 0000");
    }

    public static void setStartPeriodAutomaticPositioning(Context context, long hours) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        // Stored as given under start_time_automatic_positioning. The getter returns 0 when the
        // key is unset.
        editor.remove("start_time_automatic_positioning");
        editor.putLong("start_time_automatic_positioning", hours);
        editor.commit();
    }

    public static long getStartPeriodAutomaticPositioning(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        return settings.getLong("start_time_automatic_positioning",0);
    }

    public static void setStopPeriodAutomaticPositioning(Context context, long hours) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.remove("stop_time_automatic_positioning");
        editor.putLong("stop_time_automatic_positioning", hours);
        editor.commit();
    }

    public static long getStopPeriodAutomaticPositioning(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // Returns 0 when no stop period has been stored, which is the same default the start
        // period uses.
        return settings.getLong("stop_time_automatic_positioning",0);
    }

    public static void setEnableAutomaticPositioning(Context context, boolean active) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.remove("enable_automatic_positioning");
        editor.putBoolean("enable_automatic_positioning", active);
        editor.commit();
    }

    public static boolean isEnabledAutomaticPositioning(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // Automatic positioning is off by default.
        return settings.getBoolean("enable_automatic_positioning", false);
    }

    public static void setDaysRepeatAutomaticPositioning(Context context, List<Integer> days) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        // Each day is written followed by '-'. For example, [1, 3, 5] becomes "1-3-5-" and an
        // empty list becomes "". Days must be non-negative, because a minus sign would be read
        // back as a separator.
        String dayRepeat = "";
        for(int day : days){
            dayRepeat = dayRepeat + Integer.toString(day) +"-";
        }
        editor.remove("days_automatic_positioning");
        editor.putString("days_automatic_positioning", dayRepeat);
        editor.commit();
    }

    public static List<Integer> getDaysRepeatPeriodAutomaticPositioning(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // split drops trailing empty strings, so "1-3-5-" gives ["1", "3", "5"]. An unset key
        // gives [""], which the check below skips, so the result is an empty list.
        String[] splitDays = (settings.getString("days_automatic_positioning","")).split("-");
        List<Integer> values = new ArrayList<Integer>();
        String v;
        for(int i=0;i<splitDays.length;i++){
            v = splitDays[i];
            if(!v.equals("")){
                values.add(Integer.parseInt(v));
            }
        }
        return values;
    }

    public static void setStatusAutomaticPositioning(Context context, Status status) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.remove("status_automatic_positioning");
        // Same JSON scheme as the driver and trip statuses, under its own key.
        editor.putString("status_automatic_positioning", gson.toJson(status));
        editor.commit();
    }

    public static Status getStatusAutomaticPositioning(Context context) {
        SharedPreferences settings;
        Status status;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // Returns an empty Status when unset, not null.
        status = gson.fromJson(settings.getString("status_automatic_positioning", "{}"), Status.class);
        return status;
    }

    /**
     * The base, drive, rest and lunch times that follow are four independent longs on their own
     * keys. Each getter returns 0 when its key is unset.
     */
    public static void setStatusBaseTime(Context context, long time) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putLong("status_base_time", time);
        editor.commit();
    }

    public static long getStatusBaseTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        return settings.getLong("status_base_time", 0);
    }

    public static void setStatusDriveTime(Context context, long time) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putLong("status_drive_time", time);
        editor.commit();
    }

    public static long getStatusDriveTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        return settings.getLong("status_drive_time", 0);
    }

    public static void setStatusRestTime(Context context, long time) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putLong("status_rest_time", time);
        editor.commit();
    }

    public static long getStatusRestTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        return settings.getLong("status_rest_time", 0);
    }

    public static void setStatusLunchTime(Context context, long time) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putLong("status_lunch_time", time);
        editor.commit();
    }

    public static long getStatusLunchTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        return settings.getLong("status_lunch_time", 0);
    }

    /**
     * status_trip holds a trip reference as text and is independent of the long stored by
     * setTripId. getTrip returns "" when it is unset.
     */
    public static void setTrip(Context context, String idTrip) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putString("status_trip", idTrip);
        editor.commit();
    }

    public static String getTrip(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        return settings.getString("status_trip", "");
    }

    /**
     * Stored as a long. getTripId turns it into decimal text, for example 42 becomes "42".
     */
    public static void setTripId(Context context, long tripId) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putLong("trip_id", tripId);
        editor.commit();
    }

    public static String getTripId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // The trip id is stored as a long by setTripId
        if (!settings.contains("trip_id")) {
            return "";
        }
        // contains was checked above, so the 0 default is never used here and a stored 0 still
        // reads as "0".
        return String.valueOf(settings.getLong("trip_id", 0));
    }

    public static void setSubscribers(Context context, List<Subscriber> subscribers) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        // A null list is written as the JSON text "null", and getSubscribers then reads it back as
        // null.
        editor.putString("subscribers", gson.toJson(subscribers));
        editor.commit();
    }

    public static List<Subscriber> getSubscribers(Context context) {
        SharedPreferences settings;
        List<Subscriber> subscribers;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // The TypeToken keeps the generic List<Subscriber> type, so Gson builds Subscriber
        // elements instead of generic maps. The "[]" default gives an empty list when nothing is
        // stored.
        subscribers = gson.fromJson(settings.getString("subscribers", "[]"), new TypeToken<List<Subscriber>>(){}.getType());
        return subscribers;
    }

    /**
     * Stores an authorization token in the shared preferences
     * @param context
     * @param value
     */
    public static void setToken(Context context, String value) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();

        // A null value removes the key, so getToken then returns "".
        editor.putString("user_credentials_token",value);
        editor.commit();
    }

    /**
     * Retrieves an authorization token from the shared preferences
     * @param context
     * @return
     */
    public static String getToken(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // Returns "" when no token is stored, including after clearMotorist removes the key.
        return settings.getString("user_credentials_token", "");
    }

    public static Motorist getMotorist(Context context) {
        SharedPreferences settings;
        Motorist motorist;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // The "{}" default gives an empty Motorist rather than null, both when none was ever
        // stored and after clearMotorist.
        motorist = gson.fromJson(settings.getString("motorist", "{}"), Motorist.class);
        return motorist;
    }

    /**
     * Takes the Motorist first and the Context second, unlike the other setters. The Motorist is
     * stored as JSON.
     */
    public static void setMotorist(Motorist motorist,Context context) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putString("motorist", gson.toJson(motorist));
        editor.commit();
    }

    /**
     * Remove current user information from shared preferences
     * @param context
     */
    public static void clearMotorist(Context context){
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        // Same text as FILE, so this clears the file that every other method uses.
        final String USER_INFO = "com.lanberen.siga";
        settings = context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
        editor = settings.edit();
        // The motorist and token that login stored are removed. Null strings remove their keys
        // and numbers are reset to 0.
        editor.remove("motorist");
        editor.remove("user_credentials_token");
        editor.putLong("user_dob", 0);
        editor.putString("user_address", null);
        editor.putString("user_cellphone", null);
        editor.putString("user_id", null);
        editor.putString("user_username", null);
        editor.putString("user_account_id", null);
        editor.putString("user_account_name", null);
        editor.putString("user_document_id", null);
        editor.putString("user_document_country", null);
        editor.putString("user_firstname", null);
        editor.putString("user_lastname", null);
        editor.putString("user_email", null);
        // A getter must use the same type as the put here. For example, getInt on user_dob, which
        // is stored as a long, would throw ClassCastException.
        editor.putInt("user_user_terms_version", 0);
        editor.putLong("user_user_terms_date", 0);
        editor.putLong("user_company_joined", 0);
        editor.putString("user_company_id", null);
        // All removals and resets are applied in this single commit, so readers see either all of
        // the old user data or none of it.
        editor.commit();
    }
}
