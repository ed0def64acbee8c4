/*
 * Shows the driver's status picker and, once a service is under way, a trip-step dialog whose
 * buttons follow a fixed sequence of trip states. showDialog reads the stored driver status from
 * SharedPreferencesDS to choose between the two dialogs. A click in either dialog stores the new
 * status through SharedPreferencesDS and updates the status text and backgrounds passed to the
 * constructor. It then hands the code to sendStatus, which forwards it to LocationService and
 * starts that service when it is not running. The trip buttons are rebuilt on each showing from
 * the stored trip status, and the field seqStatus remembers the last sequence step so a pause can
 * be resumed.
 */
package com.lanberen.siga.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.lanberen.siga.R;
import com.lanberen.siga.api.SigaRestApi;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.model.Status;
import com.lanberen.siga.model.Subscriber;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.service.LocationService;
import com.lanberen.siga.ui.fragments.LogFragment;
import com.lanberen.siga.util.ServiceUtil;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class StatusDialog {

    private Context context;
    private LayoutInflater layoutInflater;

    private AlertDialog driverStatusDialog;
    private Dialog tripDialog;

    private TextView statusText, title;
    private Toolbar toolbar;
    private RelativeLayout statusLayout;

    private Button arriveDestination, arriveOrigin, delivered, finishedLoading, finishedUnloading, goingOrigin,
            leavingDestination, leavingOrigin, lunch, notDelivered, finish, resting, restart, startLoading, startUnloading;

    private List<Button> buttons;

    /**
     * Row to preselect in the driver status list. setStatusSelected and the finish button keep it
     * in step with the chosen status, and both write 0 for the available row.
     */
    private int driverDialogCheckedItem;
    /**
     * Last trip-sequence step clicked in this instance. Resting, lunch and resume leave it
     * unchanged, so it holds the step to return to when the stored trip status is RESUME. It is
     * not persisted, so a new StatusDialog starts from the int default.
     */
    private int seqStatus;

    private View.OnClickListener onClickListener;

    private ImageView closeButton;

    public StatusDialog(Context context, TextView statusText, Toolbar toolbar, RelativeLayout statusLayout) {

        this.context = context;
        this.statusText = statusText;
        this.toolbar = toolbar;
        this.statusLayout = statusLayout;
        buttons = new ArrayList<>();
        layoutInflater = LayoutInflater.from(context);

        // The stored status code, offset by one, gives the list row. setStatusSelected keeps the
        // same mapping by writing 0 for available and 1 for occupied.
        driverDialogCheckedItem = SharedPreferencesDS.getDriverStatus(context).getStatus() - 1;
    }

    public void showDialog() {
        Status driverStatus = SharedPreferencesDS.getDriverStatus(context);
        // Statuses below IN_SERVICE, and IN_EMERGENCY, get the driver status list; any other
        // stored status opens the trip steps.
        if (driverStatus.getStatus() < Status.IN_SERVICE || driverStatus.getStatus() == Status.IN_EMERGENCY)
            showDriverStatusDialog();
        else
            showTripDialog();
    }

    private void showTripDialog() {
        Typeface buttonTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");

        View dialog = layoutInflater.inflate(R.layout.dialog_status, null);
        // The list is refilled on every showing because disableAll and enableAll walk it;
        // otherwise they would also touch buttons from an earlier dialog view.
        buttons.clear();

        // One listener is shared by every step button. setTripStatus tells the buttons apart by
        // view id, then the dialog closes, so each click records one step.
        onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setTripStatus(v);
                tripDialog.dismiss();
            }
        };

        title = dialog.findViewById(R.id.title);
        title.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/VarelaRound-Regular.ttf"));
        title.setText(SharedPreferencesDS.getTrip(context));

        closeButton = dialog.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tripDialog.dismiss();
            }
        });

        goingOrigin = dialog.findViewById(R.id.goingOrigin);
        goingOrigin.setOnClickListener(onClickListener);
        goingOrigin.setTypeface(buttonTypeface);
        buttons.add(goingOrigin);

        startLoading = dialog.findViewById(R.id.startLoading);
        startLoading.setOnClickListener(onClickListener);
        startLoading.setTypeface(buttonTypeface);
        buttons.add(startLoading);

        leavingOrigin = dialog.findViewById(R.id.leavingOrigin);
        leavingOrigin.setOnClickListener(onClickListener);
        leavingOrigin.setTypeface(buttonTypeface);
        buttons.add(leavingOrigin);

        startUnloading = dialog.findViewById(R.id.startUnloading);
        startUnloading.setOnClickListener(onClickListener);
        startUnloading.setTypeface(buttonTypeface);
        buttons.add(startUnloading);

        delivered = dialog.findViewById(R.id.delivered);
        delivered.setOnClickListener(onClickListener);
        delivered.setTypeface(buttonTypeface);
        buttons.add(delivered);

        lunch = dialog.findViewById(R.id.lunch);
        lunch.setOnClickListener(onClickListener);
        lunch.setTypeface(buttonTypeface);
        buttons.add(lunch);

        restart = dialog.findViewById(R.id.resume);
        restart.setOnClickListener(onClickListener);
        restart.setTypeface(buttonTypeface);
        buttons.add(restart);

        arriveOrigin = dialog.findViewById(R.id.arriveOrigin);
        arriveOrigin.setOnClickListener(onClickListener);
        arriveOrigin.setTypeface(buttonTypeface);
        buttons.add(arriveOrigin);

        finishedLoading = dialog.findViewById(R.id.finishedLoading);
        finishedLoading.setOnClickListener(onClickListener);
        finishedLoading.setTypeface(buttonTypeface);
        buttons.add(finishedLoading);

        arriveDestination = dialog.findViewById(R.id.arriveDestination);
        arriveDestination.setOnClickListener(onClickListener);
        arriveDestination.setTypeface(buttonTypeface);
        buttons.add(arriveDestination);

        finishedUnloading = dialog.findViewById(R.id.finishedUnloading);
        finishedUnloading.setOnClickListener(onClickListener);
        finishedUnloading.setTypeface(buttonTypeface);
        buttons.add(finishedUnloading);

        leavingDestination = dialog.findViewById(R.id.leavingDestination);
        leavingDestination.setOnClickListener(onClickListener);
        leavingDestination.setTypeface(buttonTypeface);
        buttons.add(leavingDestination);

        resting = dialog.findViewById(R.id.resting);
        resting.setOnClickListener(onClickListener);
        resting.setTypeface(buttonTypeface);
        buttons.add(resting);

        notDelivered = dialog.findViewById(R.id.not_delivered);
        notDelivered.setOnClickListener(onClickListener);
        notDelivered.setTypeface(buttonTypeface);
        buttons.add(notDelivered);

        finish = dialog.findViewById(R.id.finish);
        finish.setOnClickListener(onClickListener);
        finish.setTypeface(buttonTypeface);
        // When the driver status came from integration, finish is disabled at widget level.
        // setButtons only toggles clickability and colours, so it does not re-enable this button.
        finish.setEnabled(!SharedPreferencesDS.getDriverStatus(context).isFromIntegration());
        buttons.add(finish);

        // Runs only after every button field is assigned and listed, because setButtons passes
        // those fields to setEnabled.
        setButtons();

        tripDialog = new Dialog(context, R.style.DialogTheme);
        tripDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tripDialog.setContentView(dialog);
        // Drops the dimming and makes the window background transparent, so only the inflated
        // layout shows.
        tripDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        tripDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tripDialog.show();
    }

    /**
     * Greys out every listed button by clearing clickability and applying the disabled colours.
     * setButtons calls this first, then re-enables only the steps allowed from the current state.
     */
    private void disableAll() {

        for (Button button : buttons) {
            button.setClickable(false);
            button.setTextColor(0xff282828);
            button.setBackgroundColor(0x22888888);
        }
    }

    private void enableAll() {

        for (Button button : buttons) {
            button.setClickable(true);
            button.setTextColor(0xffeeeeee);
            button.setBackgroundColor(0x20ffffff);
        }
    }

    /**
     * Gives a single button the same styling as enableAll; it leaves the widget's enabled flag
     * alone.
     */
    private void setEnabled(Button button) {
        button.setClickable(true);
        button.setTextColor(0xffeeeeee);
        button.setBackgroundColor(0x20ffffff);
    }

    /**
     * Maps the stored trip status to the allowed next steps. Every case from GOING_TO_ORIGIN
     * through NOT_DELIVERED keeps resting and lunch available, and each pause offers restart or
     * the other pause. Example: after arriveOrigin is clicked, the stored status is
     * ARRIVING_ORIGIN, so only leavingOrigin, startLoading, resting and lunch become clickable. A
     * status with no case leaves every button disabled.
     */
    private void setButtons() {

        Status tripStatus = SharedPreferencesDS.getTripStatus(context);

        disableAll();

        switch (tripStatus.getStatus()) {
            // At the start of a service, and again after leaving the destination, every step is
            // offered, so a new trip can begin with any button.
            case Status.IN_SERVICE: // in service
                enableAll();
                break;

            case Status.GOING_TO_ORIGIN: // goingOrigin
                setEnabled(arriveOrigin);
                setEnabled(resting);
                setEnabled(lunch);
                break;

            case Status.ARRIVING_ORIGIN: // arriveOrigin
                setEnabled(leavingOrigin);
                setEnabled(startLoading);
                setEnabled(resting);
                setEnabled(lunch);
                break;

            case Status.START_LOADING: // startLoading
                setEnabled(finishedLoading);
                setEnabled(resting);
                setEnabled(lunch);
                break;

            case Status.FINISHED_LOADING: // finishedLoading
                setEnabled(leavingOrigin);
                setEnabled(resting);
                setEnabled(lunch);
                break;

            case Status.LEAVING_ORIGIN: // leavingOrigin
                setEnabled(arriveDestination);
                setEnabled(resting);
                setEnabled(lunch);
                break;

            case Status.ARRIVING_DESTINATION: // arriveDestination
                setEnabled(startUnloading);
                setEnabled(leavingDestination);
                setEnabled(delivered);
                setEnabled(notDelivered);
                setEnabled(resting);
                setEnabled(lunch);
                break;

            case Status.START_UNLOADING: // startUnloading
                setEnabled(finishedUnloading);
                setEnabled(resting);
                setEnabled(lunch);
                break;

            case Status.FINISHED_UNLOADING: // finishedUnloading
                setEnabled(leavingDestination);
                setEnabled(resting);
                setEnabled(lunch);
                setEnabled(delivered);
                setEnabled(notDelivered);
                break;

            // Recording the delivery outcome, either way, adds finish to the choices.
            case Status.DELIVERED: // delivered
                setEnabled(leavingDestination);
                setEnabled(resting);
                setEnabled(lunch);
                setEnabled(finish);
                break;
            case Status.NOT_DELIVERED: // notDelivered
                setEnabled(leavingDestination);
                setEnabled(resting);
                setEnabled(lunch);
                setEnabled(finish);
                break;
            case Status.LEAVING_DESTINATION: // leavingDestination
                enableAll();
                break;

            case Status.RESTING: // resting
                setEnabled(restart);
                setEnabled(lunch);
                break;

            case Status.LUNCH: // lunch
                setEnabled(restart);
                setEnabled(resting);
                break;
            // A resume click stores RESUME. On the next showing it is replaced by seqStatus, the
            // step before the pause, or by IN_SERVICE when seqStatus holds Status.NONE, and
            // setButtons runs again on that value. The recursion stops after one level because
            // seqStatus is only set to sequence steps or IN_SERVICE, never RESUME.
            case Status.RESUME: // resume
                if (seqStatus == Status.NONE) {
                    seqStatus = Status.IN_SERVICE;
                }
                SharedPreferencesDS.setTripStatus(context, new Status(seqStatus, false));
                setButtons();
                break;
        }
    }

    /**
     * Turns the clicked button's id into a status code, stores it as both trip and driver status,
     * and reports it through sendStatus without disassociating.
     */
    private void setTripStatus(View v) {

        int status = -5;

        switch (v.getId()) {
            case R.id.goingOrigin:
                status = Status.GOING_TO_ORIGIN;
                seqStatus = Status.GOING_TO_ORIGIN;
                break;
            case R.id.arriveOrigin:
                status = Status.ARRIVING_ORIGIN;
                seqStatus = Status.ARRIVING_ORIGIN;
                break;
            case R.id.finishedLoading:
                status = Status.FINISHED_LOADING;
                seqStatus = Status.FINISHED_LOADING;
                break;
            case R.id.startLoading:
                status = Status.START_LOADING;
                seqStatus = Status.START_LOADING;
                break;
            case R.id.leavingOrigin:
                status = Status.LEAVING_ORIGIN;
                seqStatus = Status.LEAVING_ORIGIN;
                break;
            case R.id.finishedUnloading:
                status = Status.FINISHED_UNLOADING;
                seqStatus = Status.FINISHED_UNLOADING;
                break;
            case R.id.arriveDestination:
                status = Status.ARRIVING_DESTINATION;
                seqStatus = Status.ARRIVING_DESTINATION;
                break;
            case R.id.startUnloading:
                status = Status.START_UNLOADING;
                seqStatus = Status.START_UNLOADING;
                break;
            case R.id.delivered:
                status = Status.DELIVERED;
                seqStatus = Status.DELIVERED;
                break;
            case R.id.not_delivered:
                status = Status.NOT_DELIVERED;
                seqStatus = Status.NOT_DELIVERED;
                break;
            case R.id.leavingDestination:
                status = Status.LEAVING_DESTINATION;
                seqStatus = Status.LEAVING_DESTINATION;
                break;
            // Finishing resets the driver to available, sets the service status to -1, resets the
            // status widgets and reports END_SERVICE. The check below skips both writes for
            // END_SERVICE, so the stored trip status is left as it was.
            case R.id.finish:
                SharedPreferencesDS.setDriverStatus(context, new Status(Status.AVAILABLE, false));
                SharedPreferencesDS.setServiceStatus(context, -1);
                driverDialogCheckedItem = 0;
                statusText.setText(context.getString(R.string.status_available));
                statusLayout.setBackgroundResource(R.drawable.bg_status_available);
                status = Status.END_SERVICE;
                break;
            // Pauses and resume leave seqStatus as it is, so it still names the step to go back
            // to.
            case R.id.resting:
                status = Status.RESTING;
                break;
            case R.id.lunch:
                status = Status.LUNCH;
                break;
            case R.id.resume:
                status = Status.RESUME;
                break;
        }
        if (status != Status.END_SERVICE) {
            SharedPreferencesDS.setTripStatus(context, new Status(status, false));
            SharedPreferencesDS.setDriverStatus(context, new Status(status, false));
        }
        sendStatus(new Status(status, false), false);

    }

    /**
     * Builds the single-choice driver status list. With automatic positioning on, the occupied row
     * is left out, so the list holds two or three rows and the same index can mean different
     * statuses.
     */
    private void showDriverStatusDialog() {

        final String[] items;

        if (!SharedPreferencesDS.isEnabledAutomaticPositioning(context))
            items = new String[]{
                    context.getString(R.string.status_available),
                    context.getString(R.string.status_occupied),
                    context.getString(R.string.status_start_service)
            };
        else
            items = new String[]{
                    context.getString(R.string.status_available),
                    context.getString(R.string.status_start_service)
            };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Without the occupied row, a stored occupied status selects no row.
        int checkedItem = items.length == 2 && driverDialogCheckedItem == 1 ? -1 : driverDialogCheckedItem;
        // The click handler reads the preference again to map row 1: occupied in the three-row
        // list, start service in the two-row list. Row 2 exists only in the three-row list.
        builder.setSingleChoiceItems(items, checkedItem, (dialog, item) -> {
            switch (item) {
                case 0:
                    setStatusSelected(Status.AVAILABLE, items[item]);
                    dialog.dismiss();
                    break;
                case 1:
                    if (!SharedPreferencesDS.isEnabledAutomaticPositioning(context))
                        setStatusSelected(Status.OCCUPIED, items[item]);
                    else
                        setStatusSelected(Status.IN_SERVICE, items[item]);
                    dialog.dismiss();
                    break;
                case 2:
                    setStatusSelected(Status.IN_SERVICE, items[item]);
                    dialog.dismiss();
                    break;
            }
        });
        driverStatusDialog = builder.create();
        driverStatusDialog.show();
    }

    /**
     * Applies a status chosen in the list: updates the passed-in text and background, stores the
     * status and sends it. Available and occupied also move the preselected row. In-service also
     * stores the trip status as IN_SERVICE, so the next trip dialog's setButtons offers every
     * step.
     */
    private void setStatusSelected(int status, String item) {

        if (status == Status.AVAILABLE) {
            statusText.setText(item);
            statusLayout.setBackgroundResource(R.drawable.bg_status_available);
            driverDialogCheckedItem = 0;
            SharedPreferencesDS.setDriverStatus(context, new Status(Status.AVAILABLE, false));
            sendStatus(new Status(Status.AVAILABLE, false), false);

        } else if (status == Status.OCCUPIED) {
            statusText.setText(item);
            statusLayout.setBackgroundResource(R.drawable.bg_status_occupied);
            driverDialogCheckedItem = 1;
            SharedPreferencesDS.setDriverStatus(context, new Status(Status.OCCUPIED, false));
            sendStatus(new Status(Status.OCCUPIED, false), false);

        } else if (status == Status.IN_SERVICE) {
            SharedPreferencesDS.setDriverStatus(context, new Status(Status.IN_SERVICE, false));
            SharedPreferencesDS.setTripStatus(context, new Status(Status.IN_SERVICE, false));
            statusText.setText(context.getString(R.string.status_in_service));
            toolbar.setBackgroundColor(Color.TRANSPARENT);
            statusLayout.setBackgroundResource(R.drawable.bg_status_in_service);
            // LogFragment is told only when an instance exists.
            if (LogFragment.getInstance() != null)
                LogFragment.getInstance().setStatus(Status.IN_SERVICE);
            sendStatus(new Status(Status.IN_SERVICE, false), false);
        }
    }

    /**
     * Forwards a status code to LocationService. When the service has to be started, AVAILABLE
     * only starts it and sends no message on that path. With disassociate set, the motorist's
     * stored subscribers are also passed to SigaRestApi.disassociate.
     */
    public void sendStatus(Status tripStatus, boolean disassociate) {
        if (!ServiceUtil.isServiceRunning("com.lanberen.siga.service.LocationService", context)) {
            Intent service = new Intent(context, LocationService.class);
            ContextCompat.startForegroundService(context, service);

            // The message is sent once the service has started
            if (tripStatus.getStatus() != Status.AVAILABLE)
                LocationService.setServiceStartedListener(() ->
                        LocationService.getInstance()
                                .sendMessage(tripStatus.getStatus()));
        } else {
            LocationService
                    .getInstance()
                    .sendMessage(tripStatus.getStatus());
        }

        if (disassociate) {
            Motorist motorist = SharedPreferencesDS.getMotorist(context);
            // Kept before the request so the same entries can be removed from the motorist's
            // subscribers on success.
            List<Subscriber> subscribersToDisassociate = motorist.getSubscribers();

            // A motorist with no subscriber list skips the network call; the status message above
            // has already gone out.
            if (subscribersToDisassociate == null) return;

            // The request runs on the io scheduler and its result is handled on the main thread,
            // where the toast and preference write happen.
            SigaRestApi.disassociate(
                    context,
                    motorist.getId(),
                    subscribersToDisassociate
            )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {

                        switch (response.getStatusCode()) {
                            // Only a multi-status response counts as success. The disassociated
                            // subscribers are then removed from the motorist and the remaining
                            // list is stored. Any other code or a thrown error shows a generic
                            // error.
                            case MULTI_STATUS:
                                motorist.getSubscribers().removeAll(subscribersToDisassociate);
                                SharedPreferencesDS.setSubscribers(context, motorist.getSubscribers());
                                break;
                            default:
                                Toast.makeText(
                                        context,
                                        context.getResources().getString(R.string.dialog_unknown_error_message),
                                        Toast.LENGTH_SHORT
                                ).show();
                        }
                    }, throwable -> {
                        throwable.printStackTrace();
                        Toast.makeText(context, R.string.dialog_unknown_error_message, Toast.LENGTH_SHORT).show();
                    }, () -> {

                    });
        }
    }
}
