/*
 * Times a service shift and the time spent in each status, then shows the totals as HH:MM:SS text
 * next to an animated TimerView that a TimerLoop thread draws. Other code calls setStatus and stop
 * through the static getInstance. A Chronometer tick drives both the service clock and, through
 * setStatusTime, the live total of the current status. All times are SystemClock.elapsedRealtime
 * milliseconds, kept in SharedPreferencesDS: setTimes restores them when the view is built,
 * persistAllTimes saves them on destroy, and stop zeroes them.
 */
package com.lanberen.siga.ui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanberen.siga.R;
import com.lanberen.siga.animation.TimerLoop;
import com.lanberen.siga.animation.TimerView;
import com.lanberen.siga.model.Status;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;

public class LogFragment extends Fragment {

	/**
	 * -1 means no service is running; any other value is the Status constant last passed to
	 * setStatus.
	 */
	private int status;

	private TextView drive;
	private TextView duration;
	private TextView rest;
	private TextView driveText;
	private TextView restText;
	private Typeface typeFace;
	private TimerView timerView;
	private TimerLoop timerLoop;
	private RelativeLayout timerLayout;

	private TextView loadingText;
	private TextView unloadingText;
	private TextView durationTime;
	private boolean isRunning;
	private Chronometer chronometer;
	/**
	 * elapsedRealtime at which the current service began; the chronometer text counts from it.
	 */
	private long serviceBase;

	/**
	 * elapsedRealtime at which the current status began; setStatus and setStatusTime measure the
	 * open span of the current status from here.
	 */
	private long baseTime;
	/**
	 * Totals in milliseconds of finished spans only; the span still running is added by
	 * setStatusTime on each tick and folded in by setStatus on the next change.
	 */
	private long driveTime;
	private long loadingTime;
	private long unloadingTime;
	private long serviceTime;
	private long restTime;
	private long lunchTime;

	private static LogFragment logFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Holds the latest created instance for getInstance, so getInstance returns null before
		// onCreate and after onDestroy.
		logFragment = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_log, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The same field is reused: this font styles the labels, and the font loaded next styles
		// the time values.
		typeFace = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/VarelaRound-Regular.ttf");
		drive = view.findViewById(R.id.drive);
		drive.setTypeface(typeFace);
		duration = view.findViewById(R.id.duration);
		duration.setTypeface(typeFace);
		rest = view.findViewById(R.id.cell);
		rest.setTypeface(typeFace);

		typeFace = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Exo2-ExtraLight.ttf");
		driveText = view.findViewById(R.id.drive_time);
		driveText.setTypeface(typeFace);
		restText = view.findViewById(R.id.rest_time);
		restText.setTypeface(typeFace);

		timerView = new TimerView(getActivity());
		timerLayout = view.findViewById(R.id.clock_layout);
		timerLayout.addView(timerView);

		chronometer = view.findViewById(R.id.chronometer);
		chronometer.setText("00:00:00");
		chronometer
				.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

					@Override
					public void onChronometerTick(Chronometer chronometer) {

						// Text is rebuilt from serviceBase rather than left to the Chronometer's
						// own format, so hours always show as two or more digits.
						chronometer.setText(timeToText(SystemClock
								.elapsedRealtime() - serviceBase));
						setStatusTime();
					}
				});

		// Must run after the views above are bound, because the start() it may call uses
		// chronometer and timerView.
		setTimes();

		// Before the first tick the rest text shows restTime alone; from the first tick on,
		// setStatusTime shows rest plus lunch.
		driveText.setText(timeToText(driveTime));
		restText.setText(timeToText(restTime));

	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the drawing thread and blocks until it ends, so it never draws while paused;
		// onResume starts a new one.
		if (timerLoop != null) {
			timerLoop.setRunning(false);
			try {
				timerLoop.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts again the drawing thread that onPause stopped; on the first display start() has
		// already started one.
		if (status != -1 && (timerLoop == null || !timerLoop.isAlive())) {
			timerLoop = new TimerLoop(timerView);
			timerLoop.setRunning(true);
			timerLoop.start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		logFragment = null;
		System.out.println("DESTROYED");
		persistAllTimes();
	}

	/**
	 * Used both for a new service and for one restored by setTimes; the chronometer base is set to
	 * serviceBase so a restored service keeps counting from its real start.
	 */
	private void start() {
		chronometer.setBase(serviceBase);
		chronometer.start();
		timerLoop = new TimerLoop(timerView);
		timerLoop.setRunning(true);
		timerLoop.start();
		isRunning = true;

	}

	/**
	 * Ends the service. It zeroes every total, writes -1 and zeros to the stored values, resets
	 * the texts, and stops the drawing thread after drawing its first frame again. Needs an
	 * attached activity for the preference writes.
	 */
	public void stop() {
		status = -1;
		restTime = 0;
		lunchTime = 0;
		driveTime = 0;
		loadingTime = 0;
		unloadingTime = 0;
		SharedPreferencesDS.setServiceBaseStartTime(getActivity(), 0);
		SharedPreferencesDS.setServiceStatus(getActivity(), status);
		SharedPreferencesDS.setStatusBaseTime(getActivity(), 0);
		SharedPreferencesDS.setStatusRestTime(getActivity(), 0);
		SharedPreferencesDS.setStatusLunchTime(getActivity(), 0);
		SharedPreferencesDS.setStatusDriveTime(getActivity(), 0);

		chronometer.stop();
		chronometer.setText("00:00:00");
		restText.setText("00:00:00");
		driveText.setText("00:00:00");

		System.out.println("STOP TIMER");
		if (timerLoop != null) {
			timerLoop.setRunning(false);
			timerView.drawFirstFrame();
			System.out.println("TIMER IS STOPPED");
			try {
				timerLoop.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * IN_SERVICE restarts the service clock and the status clock but leaves the totals alone. Any
	 * other status adds the open span to the total of the status being left, then restarts
	 * baseTime. Example: DRIVING since baseTime = 100,000, a new status at 160,000 gives driveTime
	 * += 60,000 and baseTime = 160,000.
	 */
	public void setStatus(int status) {

		System.out.println("new Status " + status);

		switch (status) {
		case Status.IN_SERVICE:
			serviceBase = SystemClock.elapsedRealtime();
			SharedPreferencesDS.setServiceBaseStartTime(getActivity(),
					serviceBase);
			baseTime = SystemClock.elapsedRealtime();
			start();
			break;
		default:
			// Add the time spent in the previous status to its total
			switch (this.status) {
			case Status.RESTING:
				restTime += (SystemClock.elapsedRealtime() - baseTime);
				break;
			case Status.LUNCH:
				lunchTime += (SystemClock.elapsedRealtime() - baseTime);
				break;
			case Status.DRIVING:
				driveTime += (SystemClock.elapsedRealtime() - baseTime);
				break;
			case Status.START_LOADING:
				loadingTime += (SystemClock.elapsedRealtime() - baseTime);
				break;
			case Status.START_UNLOADING:
				unloadingTime += (SystemClock.elapsedRealtime() - baseTime);
				break;
			}
			baseTime = SystemClock.elapsedRealtime();

			break;
		}
		// Only the status is saved here; baseTime and the totals are written by persistAllTimes in
		// onDestroy.
		SharedPreferencesDS.setServiceStatus(getActivity(), status);
		this.status = status;
	}

	public static LogFragment getInstance() {
		return logFragment;
	}

	/**
	 * Splits milliseconds into whole hours, minutes and seconds, padding each to two digits.
	 * Example: 3,725,000 gives h = 1, leaving 125,000, m = 2, leaving 5,000, s = 5, so "01:02:05".
	 * 100 or more hours show three digits.
	 */
	private String timeToText(long time) {
		int h = (int) (time / (1000 * 60 * 60));
		int timeLeft = (int) (time - (h * 1000 * 60 * 60));

		int m = timeLeft / (1000 * 60);
		timeLeft = timeLeft - (m * 1000 * 60);

		int s = timeLeft / 1000;

		String timeString;
		if (h < 10) {
			timeString = new StringBuilder("0").append(h).toString();
		} else {
			timeString = new StringBuilder().append(h).append("").toString();
		}
		if (m < 10) {
			timeString += new StringBuilder(":0").append(m).toString();
		} else {
			timeString += new StringBuilder(":").append(m).toString();
		}
		if (s < 10) {
			timeString += new StringBuilder(":0").append(s).toString();
		} else {
			timeString += new StringBuilder(":").append(s).toString();
		}

		return timeString;

	}

	/**
	 * RESTING and LUNCH share one display, the sum of both totals plus the open span. Other
	 * statuses, such as loading and unloading, update no text.
	 */
	private void setStatusTime() {
		switch (status) {

		case Status.RESTING:
			restText.setText(timeToText(restTime + lunchTime
					+ (SystemClock.elapsedRealtime() - baseTime)));
			break;
		case Status.LUNCH:
			restText.setText(timeToText(restTime + lunchTime
					+ (SystemClock.elapsedRealtime() - baseTime)));
			break;
		case Status.DRIVING:
			driveText.setText(timeToText(driveTime
					+ (SystemClock.elapsedRealtime() - baseTime)));
			break;
		}

	}

	/**
	 * Runs on each view creation. A stored baseTime of 0 means none was saved, so the status clock
	 * starts now.
	 */
	private void setTimes() {
		status = SharedPreferencesDS.getServiceStatus(getActivity());
		if (status != -1) {
			serviceBase = SharedPreferencesDS.getServiceBaseStartTime(getActivity());
			driveTime = SharedPreferencesDS.getStatusDriveTime(getActivity());
			restTime = SharedPreferencesDS.getStatusRestTime(getActivity());
			lunchTime = SharedPreferencesDS.getStatusLunchTime(getActivity());
			baseTime = SharedPreferencesDS.getStatusBaseTime(getActivity());
			if (baseTime == 0) {
				baseTime = SystemClock.elapsedRealtime();
			}
			start();
		}
	}

	/**
	 * Only baseTime and the rest, lunch and drive totals are written; the loading and unloading
	 * totals are kept in memory only.
	 */
	private void persistAllTimes() {
		SharedPreferencesDS.setStatusBaseTime(getActivity(), baseTime);
		SharedPreferencesDS.setStatusRestTime(getActivity(), restTime);
		SharedPreferencesDS.setStatusLunchTime(getActivity(), lunchTime);
		SharedPreferencesDS.setStatusDriveTime(getActivity(), driveTime);
	}

}
