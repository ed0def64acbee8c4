/*
 * Collects one document code, which is typed, ended with Enter or a trailing newline, or read by
 * the barcode scanner, and submits it as a delivery record. Submitting checks connectivity, takes
 * the last known location, builds a Record, stores it through ReactiveRecordDao, then posts it
 * through SigaRestApi. That chain records send status 2 on a reply or 3 on an error. A loading
 * dialog covers the screen during the send. The scanner opens only after camera permission is
 * granted, and a snackbar with a settings shortcut appears when it is refused. onDestroy closes
 * the dialog and cancels any send still running.
 */
package com.lanberen.siga.ui.fragments;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.lanberen.siga.R;
import com.lanberen.siga.api.SigaRestApi;
import com.lanberen.siga.async.LocationService;
import com.lanberen.siga.model.LocationEvent;
import com.lanberen.siga.model.Record;
import com.lanberen.siga.persistance.dao.ReactiveRecordDao;
import com.lanberen.siga.ui.activities.ZbarBarcodeScanner;
import com.lanberen.siga.util.FontManager;
import com.lanberen.siga.util.NetworkUtil;
import com.lanberen.siga.util.UiUtil;
import com.google.android.material.snackbar.Snackbar;

import java.util.Arrays;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CollectionFragment extends Fragment {
	/**
	 * BARCODE_SCAN and PERMISSION_REQUEST_CAMERA_CODE are both 1. They don't clash because one
	 * arrives in onActivityResult and the other in onRequestPermissionsResult.
	 */
	private static int BARCODE_SCAN = 1;
	private final int REQUEST_APP_SETTINGS = 3;
	private final int PERMISSION_REQUEST_CAMERA_CODE = 1;
	private Dialog dialog;
	private EditText documentCodeEditText;
	private TextView barcodeIcon;
	private Button submitButton;
	private Spinner collectionTypeSpinner;
	private CheckBox submitOnScanCheckbox;
	private RelativeLayout scanButton;
	private Typeface iconTypeFace;
	private Snackbar messagePermssionDeniedSnack;
	private Subscription sending;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded in onCreate, before any view exists, so it is ready when onViewCreated styles the
		// barcode icon with it.
		iconTypeFace = FontManager.getTypeface(getActivity(), "fonts/fontawesome-webfont.ttf");
		dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.view_loading);
		dialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_collection, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		submitOnScanCheckbox = view.findViewById(R.id.send_after_scan_checkBox);
		barcodeIcon = view.findViewById(R.id.barcode_icon);
		barcodeIcon.setTypeface(iconTypeFace);
		FontManager.markAsIconContainer(barcodeIcon, iconTypeFace);

		documentCodeEditText = view.findViewById(R.id.collection_id);
		documentCodeEditText.setOnKeyListener((v, keyCode, event) -> {
			Log.i("Collection Fragment", "key clicked "+keyCode);
			// Enter submits once, on key down, only when validateInput passes. Other keys reach
			// the field.
			if(keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && validateInput()) {
					sendRecord();
				}
				return true;
			}
			return false;
		});
		// Handles input whose last character is a newline, such as text ending in a line break.
		// For example, "ABC123\n" becomes "ABC123" and is then submitted if valid.
		documentCodeEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				if(charSequence.length() > 0 && charSequence.charAt(charSequence.length() - 1) == '\n') {
					// setText calls onTextChanged again, but the new text no longer ends in '\n',
					// so the handler does not loop.
					documentCodeEditText.setText(charSequence.subSequence(0, charSequence.length() - 1));
					// setText leaves the cursor at the start, so it is moved back to the end of
					// the code.
					documentCodeEditText.setSelection(documentCodeEditText.getText().length());
					if (validateInput()) {
						sendRecord();
					}
				}
			}
			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		submitButton = view.findViewById(R.id.submit_button);
		submitButton.setOnClickListener((v)-> {
			if(validateInput()) {
				sendRecord();
			}
		});

		scanButton = view.findViewById(R.id.scan_button);
		// The scan button never opens the scanner directly; it goes through the permission check
		// first.
		scanButton.setOnClickListener((v)->this.checkCameraPermission());
		collectionTypeSpinner = view.findViewById(R.id.collection_type);
		// Built once and reused by onRequestPermissionsResult, which shows it on refusal and
		// dismisses it on a later grant.
		messagePermssionDeniedSnack = UiUtil.makeSnack(getResources().getString(R.string.text_snack_permission_camera_denied), view);
		messagePermssionDeniedSnack.setAction(R.string.settings_title, (v)-> {
			//Open device's APP settings activity
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.parse("package:" + getActivity().getPackageName());
			intent.setData(uri);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivityForResult(intent, REQUEST_APP_SETTINGS);
		});
		messagePermssionDeniedSnack.setDuration(Snackbar.LENGTH_LONG);
	}

	private void openScanner() {
		startActivityForResult(new Intent(getActivity(), ZbarBarcodeScanner.class), BARCODE_SCAN);
	}

	private void checkCameraPermission() {
		// Below API 30, storage permission is requested together with the camera; from API 30 on,
		// only the camera is requested.
		String[] permissions = {CAMERA, WRITE_EXTERNAL_STORAGE};
		if (isApi30OrHigher()) {
			permissions = new String[] {CAMERA};
		}
		if (hasNotAllPermissions(permissions)) {
			requestPermissions(permissions, PERMISSION_REQUEST_CAMERA_CODE);
		} else {
			openScanner();
		}
	}

	private boolean isApi30OrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
	}

	private boolean hasNotAllPermissions(String[] permissions) {
		// True as soon as any listed permission is not granted. For example, with the camera
		// granted and storage denied it returns true, and both are requested again.
		return Arrays.stream(permissions).anyMatch((p)-> ActivityCompat.checkSelfPermission(getActivity(), p) != PackageManager.PERMISSION_GRANTED);
	}

	private boolean validateInput() {
		// Any non-empty text passes, including only spaces. On empty text the field shows an error
		// and takes focus, and nothing is sent.
		if ((documentCodeEditText.getText() != null) && (documentCodeEditText.getText().length() > 0)) {
			return true;
		} else {
			documentCodeEditText.setError(getResources().getString(R.string.error_empty_code));
			documentCodeEditText.requestFocus();
			return false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSION_REQUEST_CAMERA_CODE) {
			// On API 30+ only the camera permission is requested
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults.length < 2 || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
				// A snackbar left over from an earlier refusal is removed before the scanner
				// opens.
				if (messagePermssionDeniedSnack.isShown()) {
					messagePermssionDeniedSnack.dismiss();
				}
				openScanner();
			} else {
				messagePermssionDeniedSnack.show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.i("Collection Fragment", "activity result");
		if (requestCode == BARCODE_SCAN && resultCode == Activity.RESULT_OK) {
			// The scanner returns the code as the result intent's data URI, and its string form is
			// put into the field.
			documentCodeEditText.setText(intent.getData().toString());
			// The record is sent automatically only when the checkbox is ticked; otherwise the
			// user must still press submit or Enter.
			if (submitOnScanCheckbox.isChecked()) {
				if (validateInput()) {
					sendRecord();
				}
			}
		} else if (requestCode == REQUEST_APP_SETTINGS) {
			// On return from the app settings screen the permission check runs again, and it opens
			// the scanner if access is now granted.
			checkCameraPermission();
		}
	}

	/**
	 * Each call gets a fresh random UUID and the current time in milliseconds. The type is fixed.
	 * The status comes from the spinner's selected item id, and the status text is the spinner's
	 * label in upper case.
	 */
	private Record buildRecord(Location location) {
		return new Record.Builder()
				.id(UUID.randomUUID())
				.documentId(documentCodeEditText.getText().toString())
				.type("ENTREGA")
				.generated(System.currentTimeMillis())
				.status(String.valueOf(collectionTypeSpinner.getSelectedItemId()))
				.statusText(collectionTypeSpinner.getSelectedItem().toString().toUpperCase())
				.location(new LocationEvent(location)).build();
	}

	private void sendRecord() {
		String connType = NetworkUtil.connectionType(getActivity());
		// When offline, only a red snackbar is shown: no dialog, no location lookup and no local
		// record.
		if (connType.equals("OFFLINE")) {
			UiUtil.makeSnack(getResources()
							.getString(R.string.dialog_connectivity_message), getView(), Snackbar.LENGTH_SHORT, Color.RED)
					.show();
		} else {
			dialog.show();
			// The steps run in order: last location, then buildRecord, then local store, then the
			// REST post, whose reply triggers storeSendStatus with 2 and whose error triggers it
			// with 3. The work runs on the io scheduler and the results arrive on the main thread.
			// The subscription is kept so onDestroy can cancel it.
			sending = new LocationService(getActivity())
					.getLastLocation()
					.map(this::buildRecord)
					.flatMap((record)-> ReactiveRecordDao.createRecord(record.getId(), record, getContext()))
					.flatMap((record)->SigaRestApi.createRecord(record, getActivity())
							.doOnNext((entity)-> ReactiveRecordDao.storeSendStatus(record, 2, getContext()))
							.doOnError((e)-> ReactiveRecordDao.storeSendStatus(record, 3, getContext())))
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe((entity)-> {
								// hide keeps the dialog for the next send; it is dismissed only in
								// onDestroy.
								dialog.hide();
								// The field is cleared only on success, so after a failure the
								// code remains ready to retry.
								documentCodeEditText.setText("");
								UiUtil.makeSnack(getResources().getString(R.string.collection_success),
										getView()).show();
							}, (e) -> {
								e.printStackTrace();
								dialog.hide();
								// An HTTP 422 reply shows the account error message. Any other
								// HTTP status shows the general error with the status in
								// parentheses. Failures that are not HTTP errors, such as
								// location, storage or connection errors, show the general error
								// alone.
								if (e instanceof HttpStatusCodeException) {
									HttpStatusCodeException httpException = (HttpStatusCodeException) e;
									if (httpException.getStatusCode() == HttpStatus.UNPROCESSABLE_ENTITY) {
										UiUtil.makeSnack(getResources()
														.getString(R.string.collection_error_account),
												getView(), Snackbar.LENGTH_SHORT, Color.RED).show();
									} else {
										UiUtil.makeSnack(getResources().getString(R.string.collection_error)
														+ " ("+httpException.getStatusCode()+")",
												getView(), Snackbar.LENGTH_SHORT, Color.RED).show();
									}
								}else  {
									UiUtil.makeSnack(getResources().getString(R.string.collection_error),
											getView(), Snackbar.LENGTH_SHORT, Color.RED).show();
								}
							});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog is created in onCreate, so it is released here and not with the view. A send
		// still running is unsubscribed, so its answer never reaches the detached fragment.
		dialog.dismiss();
		if (sending != null) {
			sending.unsubscribe();
		}
	}
}
