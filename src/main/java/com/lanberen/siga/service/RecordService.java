/*
 * Sends one stored record to the REST API and records the outcome in the record's saved send
 * status and in a broadcast, adding a dialog on error. The request runs on an Rx io thread, and
 * the outcome is handled on the main thread, where the dialog can be shown. The database is
 * updated before the broadcast, so a receiver that reloads the record sees the new status.
 */
package com.lanberen.siga.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanberen.siga.R;
import com.lanberen.siga.api.SigaRestApi;
import com.lanberen.siga.model.Record;
import com.lanberen.siga.persistance.datasource.RecordDataSource;

import org.springframework.http.ResponseEntity;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RecordService {

    private Context context;
    private Record record;
    /**
     * Status codes written to the record and to the broadcast: 2 whenever a response is emitted, 3
     * on any error.
     */
    private final int sentStatus = 2;
    private final int errorStatus = 3;

    public RecordService(Context context, Record record){
        this.context = context;
        this.record = record;
    }

    public void sendRecord(){

        Observable<ResponseEntity<Record>> response = SigaRestApi.createRecord(record, context);

        response.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseEntity -> {
                    Log.i("DeliveryService", "send delivery status " + responseEntity.getStatusCode());
                    /*** update status to sent ***/
                    updateStatus(sentStatus);
                    sendBroadcast(sentStatus);

                }, e -> {
                    Log.i("DeliveryService", "Error: " + e.getMessage());
                    updateStatus(errorStatus);
                    sendBroadcast(errorStatus);
                    showErrorDialog();
                }, () -> {});
    }

    /**
     * The dialog is built from the constructor's context, so it shows only when that context can
     * host a window, such as an Activity.
     */
    private void showErrorDialog(){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(context.getString(R.string.delivery_error_title)).setMessage(context.getString(R.string.delivery_error_message));

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    private void updateStatus(int statusCode){
        record.setSendStatusCode(statusCode);
        RecordDataSource recordDataSource = new RecordDataSource(context);
        recordDataSource.open();
        recordDataSource.updateRecord(record.getId(), record);
        recordDataSource.close();
    }

    /**
     * Receivers match on the action and read the outcome from SEND_STATUS and the record's id from
     * ID.
     */
    private void sendBroadcast(int status) {
        Intent intent = new Intent();
        intent.putExtra("SEND_STATUS", status);
        intent.putExtra("ID", record.getId());
        intent.setAction("com.lanberen.siga.deliverybroardcast");
        context.sendBroadcast(intent);
    }

}
