/*
 * Pairs an integer status code with a flag recording whether the code came from an integration,
 * and turns the code into a localized label through Android string resources. The constants 0 to
 * 22 name the known codes, but setStatus accepts any int without checking its range. getStatusText
 * needs a Context to resolve those resources and returns an empty string for any code that has no
 * label.
 */
package com.lanberen.siga.model;

import android.content.Context;

import com.lanberen.siga.R;

public class Status {
    public static final int NONE = 0;
    public static final int AVAILABLE = 1;
    public static final int OCCUPIED = 2;
    public static final int IN_SERVICE = 3;
    public static final int GOING_TO_ORIGIN = 4;
    public static final int ARRIVING_ORIGIN = 5;
    public static final int START_LOADING = 6;
    public static final int FINISHED_LOADING = 7;
    public static final int LEAVING_ORIGIN = 8;
    public static final int ARRIVING_DESTINATION = 9;
    public static final int START_UNLOADING = 10;
    public static final int FINISHED_UNLOADING = 11;
    public static final int DELIVERED = 12;
    public static final int NOT_DELIVERED = 13;
    public static final int LEAVING_DESTINATION = 14;
    public static final int RESTING = 15;
    public static final int LUNCH = 16;
    public static final int RESUME = 17;
    public static final int DELAYED = 18;
    public static final int DRIVING = 19;
    public static final int FREE_MODE = 20;
    public static final int END_SERVICE = 21;
    public static final int IN_EMERGENCY = 22;
    /**
     * Holds one of the codes above or any other int; nothing limits it to 0 through 22.
     */
    private int status;
    private boolean fromIntegration;

    /**
     * Sets both values through the setters. The two calls touch separate fields, so their order
     * has no effect.
     */
    public Status(int status, boolean fromIntegration) {
        setFromIntegration(fromIntegration);
        setStatus(status);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setFromIntegration(boolean fromIntegration) {
        this.fromIntegration = fromIntegration;
    }

    public boolean isFromIntegration() {
        return fromIntegration;
    }

    /**
     * Picks the label by switching on the stored code and asking the context for the matching
     * string resource. For example, status 3 and status 17 both return the in-service label, and
     * status 99 returns "".
     */
    public String getStatusText(Context context) {
        switch (status) {
            case AVAILABLE:
                return context.getString(R.string.status_available);
            case OCCUPIED:
                return context.getString(R.string.status_occupied);
            case IN_SERVICE:
                return context.getString(R.string.status_in_service);
            case GOING_TO_ORIGIN:
                return context.getString(R.string.status_going_to_origin);
            case ARRIVING_ORIGIN:
                return context.getString(R.string.status_arrive_origin);
            case START_LOADING:
                return context.getString(R.string.status_loading);
            case FINISHED_LOADING:
                return context.getString(R.string.status_finished_loading);
            case LEAVING_ORIGIN:
                return context.getString(R.string.status_leaving_origin);
            case ARRIVING_DESTINATION:
                return context.getString(R.string.status_arrive_destination);
            case START_UNLOADING:
                return context.getString(R.string.status_unloading);
            case FINISHED_UNLOADING:
                return context.getString(R.string.status_unloaded);
            case DELIVERED:
                return context.getString(R.string.status_delivered);
            case NOT_DELIVERED:
                return context.getString(R.string.status_not_delivered);
            case LEAVING_DESTINATION:
                return context.getString(R.string.status_leave_destination);
            case RESTING:
                return context.getString(R.string.status_resting);
            case LUNCH:
                return context.getString(R.string.status_lunch);
            // RESUME reuses the IN_SERVICE resource, so the two codes show identical text.
            case RESUME:
                return context.getString(R.string.status_in_service);
            // These known codes fall through to default and share its empty result, just as
            // unknown codes do. END_SERVICE, FREE_MODE, DRIVING, DELAYED and NONE therefore get no
            // label.
            case END_SERVICE:
            case FREE_MODE:
            case DRIVING:
            case DELAYED:
            case NONE:
            default:
                return "";
            // Placed after default but still matched by value, because a switch chooses its case
            // by value and not by position; code 22 returns the emergency label.
            case IN_EMERGENCY:
                return context.getString(R.string.status_in_emergency);
        }
    }
}
