/*
 * Wraps DenouncementDataSource calls in RxJava 2 Observables, so nothing touches the database
 * until someone subscribes. Each subscription opens its own source, emits one value, closes it and
 * completes. Any exception thrown on the way goes to onError in place of the value, and then
 * neither close nor onComplete runs.
 */
package com.lanberen.siga.persistance.dao;

import android.content.Context;

import com.lanberen.siga.model.Denouncement;
import com.lanberen.siga.persistance.datasource.DenouncementDataSource;

import io.reactivex.Observable;

import java.util.List;
import java.util.UUID;

public class ReactiveDenouncementDao {

	public static Observable<List<Denouncement>> getDenouncements(final Context context) {
		return Observable.create(emitter -> {
			try {
				DenouncementDataSource dataSource = new DenouncementDataSource(context);
				dataSource.open();
				emitter.onNext(dataSource.getDenouncements());
				dataSource.close();
				emitter.onComplete();

			} catch (Exception e) {
				emitter.onError(e);
			}
		});
	}

	/**
	 * The emitted value is the denouncement argument itself, as createDenouncement returns it
	 * after the insert; it is not a row read back.
	 */
	public static Observable<Denouncement> createDenouncement(final UUID id, final Denouncement denouncement,
			final Context context) {
		return Observable.create(emitter -> {
			try {
				DenouncementDataSource dataSource = new DenouncementDataSource(context);
				dataSource.open();
				emitter.onNext(dataSource.createDenouncement(id, denouncement));
				dataSource.close();
				emitter.onComplete();

			} catch (Exception e) {
				emitter.onError(e);
			}
		});
	}

	/**
	 * Rows are matched by the UUID in _id. An id with no row updates nothing, yet the argument is
	 * still emitted and the stream completes.
	 */
	public static Observable<Denouncement> updateDenouncement(final UUID id, final Denouncement denouncement,
			final Context context) {
		return Observable.create(emitter -> {
			try {
				DenouncementDataSource dataSource = new DenouncementDataSource(context);
				dataSource.open();
				emitter.onNext(dataSource.updateDenouncement(id, denouncement));
				dataSource.close();
				emitter.onComplete();

			} catch (Exception e) {
				emitter.onError(e);
			}
		});
	}
}
