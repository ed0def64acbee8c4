/*
 * RxJava 1 counterpart of the denouncement wrapper for records. Each Observable is cold:
 * subscribing opens a RecordDataSource, emits one result, closes it and calls onCompleted, and
 * exceptions go to onError. storeSendStatus ties these together by changing the record in place
 * and subscribing to updateRecord straight away.
 */
package com.lanberen.siga.persistance.dao;

import android.content.Context;

import com.lanberen.siga.model.Record;
import com.lanberen.siga.persistance.datasource.RecordDataSource;

import java.util.List;
import java.util.UUID;

import rx.Observable;

public class ReactiveRecordDao {

    /**
     * With no scheduler set, the query runs on whichever thread subscribes.
     */
    public static Observable<List<Record>> getRecords(final Context context) {
        return Observable.create(subscriber -> {
			try {
				RecordDataSource dataSource = new RecordDataSource(context);
				dataSource.open();
				subscriber.onNext(dataSource.getRecords());
				dataSource.close();
				subscriber.onCompleted();

            } catch (Exception e) {
                subscriber.onError(e);
            }
        });
    }

	/**
	 * The lambda captures the record reference, so changes made to the object before subscription
	 * are what gets written.
	 */
	public static Observable<Record> createRecord(UUID id, Record record, Context context) {
		return Observable.create(subscriber -> {
			try {
				RecordDataSource dataSource = new RecordDataSource(context);
				dataSource.open();
				subscriber.onNext(dataSource.createRecord(id, record));
				dataSource.close();
				subscriber.onCompleted();

            } catch (Exception e) {
                subscriber.onError(e);
            }
        });
    }

	/**
	 * Nothing is written until a subscription. storeSendStatus in this class is one caller that
	 * subscribes at once.
	 */
	public static Observable<Record> updateRecord(UUID id, Record record, Context context) {
		return Observable.create(subscriber -> {
			try {
				RecordDataSource dataSource = new RecordDataSource(context);
				dataSource.open();
				subscriber.onNext(dataSource.updateRecord(id, record));
				dataSource.close();
				subscriber.onCompleted();

            } catch (Exception e) {
                subscriber.onError(e);
            }
        });
    }

	/**
	 * Keeps the outcome of a post as the stored record's send status, as RecordService does for a
	 * resend: 2 when sent, 3 on error, so the documents tab can offer a resend.
	 */
	public static void storeSendStatus(Record record, int sendStatus, Context context) {
		// Sets the code on the caller's object first, so the update writes the new status and the
		// caller's copy matches what is stored.
		record.setSendStatusCode(sendStatus);
		// subscribe() with no callbacks runs the update on this thread, since no scheduler is set,
		// and the emitted record is ignored.
		updateRecord(record.getId(), record, context).subscribe();
	}
}
