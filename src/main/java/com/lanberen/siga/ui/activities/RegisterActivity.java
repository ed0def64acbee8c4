/*
 * Runs a three-page sign-up form and then registers and logs in the new user. The form pages are
 * fragments in a ViewPager, and each one is validated and copied into one shared Motorist object
 * when the user moves past it; the register button only appears on the last page. register() posts
 * the Motorist to the server; if it is created, device details are added and the user is logged
 * in, the session token and profile are stored through UserService, and MainActivity opens. Most
 * failures after the request is sent send the user back to LoginActivity with an error notice.
 */
package com.lanberen.siga.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.lanberen.siga.R;
import com.lanberen.siga.api.SigaRestApi;
import com.lanberen.siga.model.App;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.model.Status;
import com.lanberen.siga.model.Terms;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.service.UserService;
import com.lanberen.siga.ui.adapters.viewpager.RegisterPagerAdapter;
import com.lanberen.siga.ui.fragments.RegisterFragment1;
import com.lanberen.siga.ui.fragments.RegisterFragment2;
import com.lanberen.siga.ui.fragments.RegisterFragment3;
import com.lanberen.siga.util.AppUtil;
import com.lanberen.siga.util.FontManager;
import com.lanberen.siga.util.NetworkUtil;
import com.lanberen.siga.util.UiUtil;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RegisterActivity extends FragmentActivity {
	
	private TextView home, registerButton;
	private RegisterPagerAdapter pageAdapter;
	private ViewPager viewPager;
	private TextView pageOne, pageTwo, pageThree;
	private Typeface iconFont;
	private Dialog dialog;
	private Context context;
	private Snackbar errorSnack;

	private RegisterFragment1 registerFragment1;
	private RegisterFragment2 registerFragment2;
	private RegisterFragment3 registerFragment3;
	private List<Fragment> fragments;
	/**
	 * Built up across the pages: created with an id and accepted terms in onCreate, then filled by
	 * each fragment's updateUser.
	 */
	private Motorist user;
	/**
	 * Kept so onDestroy can cancel the register and login chain.
	 */
	private Subscription registerSubscription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		iconFont = FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
		FontManager.markAsIconContainer(findViewById(R.id.page_tracker), iconFont);

		context = this;
		errorSnack = UiUtil.makeSnack(getResources().getString(R.string.dialog_unknown_error_message), findViewById(R.id.parent_view), Snackbar.LENGTH_SHORT, Color.RED);

		// Initialize User object
		user = new Motorist();
		// The user id is generated here on the device before anything is sent.
		user.setId(UUID.randomUUID());
		// Must run before any page copies data into the user, because it creates the App object
		// the later steps write into.
		addUseTermAccepted();

		// Initialize and load fragments
		registerFragment1 = new RegisterFragment1();
		registerFragment2 = new RegisterFragment2();
		registerFragment3 = new RegisterFragment3();
		fragments = getFragments();

		// Initialize page adapters
		pageAdapter = new RegisterPagerAdapter(getSupportFragmentManager(), fragments);

		// Button to submit register information
		FontManager.markAsIconContainer(findViewById(R.id.register_button), iconFont);
		registerButton = findViewById(R.id.register_button);
		// Page three is only validated and copied when the button is pressed, since no page change
		// follows it; provider and document id are then set on the App before sending.
		registerButton.setOnClickListener(v -> {
			if (registerFragment3.validate()) {
				registerFragment3.updateUser(user);
				user.getApp().setProvider("ISIGA");
				user.getApp().setDocumentId(user.getDocumentId());
				register();
			}
		});

		// Get the page indicators (textView's) from the inflated layout
		pageOne = findViewById(R.id.page_one);
		pageTwo = findViewById(R.id.page_two);
		pageThree = findViewById(R.id.page_three);

		viewPager = findViewById(R.id.viewpager);
		viewPager.setAdapter(pageAdapter);
		// With only three pages, a limit of 5 keeps every fragment alive, so entered data and the
		// references used by validate and updateUser stay in place while swiping.
		viewPager.setOffscreenPageLimit(5);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Moving to a page validates the page before it; a failed check snaps the pager
				// back, so the user cannot get past an invalid page.
				switch (position) {
				case 0:
					pageOne.setTextColor(Color.RED);
					// Integer.MIN_VALUE is the color given to indicators of pages that are not
					// current, while the current page's indicator is red.
					pageTwo.setTextColor(Integer.MIN_VALUE);
					break;
				// Also reached when swiping back from page 2, so fragment 1 is checked again and
				// copied into the user each time page 1 is shown.
				case 1:
					// Evaluate fragment one info before advancing
					if (registerFragment1.validate()) {
						pageOne.setTextColor(Integer.MIN_VALUE);
						pageTwo.setTextColor(Color.RED);
						pageThree.setTextColor(Integer.MIN_VALUE);
						registerFragment1.updateUser(user);
					} else {
						viewPager.setCurrentItem(0);
					}
					// Hide the register button; it is only shown on the last page
					registerButton.setClickable(false);
					// The button stops taking clicks at once and is set to GONE only after the
					// fade-out ends.
					registerButton.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							registerButton.setVisibility(View.GONE);

						}
					});
					break;
				// Only here is the button made clickable and faded in from alpha 0, so it appears
				// once page two has passed validation.
				case 2:
					// Evaluate fragment two information before advancing
					if (registerFragment2.validate()) {
						pageTwo.setTextColor(Integer.MIN_VALUE);
						pageThree.setTextColor(Color.RED);

						registerFragment2.updateUser(user);

						registerButton.setClickable(true);
						registerButton.setAlpha(0.0f);
						registerButton.setVisibility(View.VISIBLE);
						registerButton.animate().alpha(1.0f).setListener(new AnimatorListenerAdapter() {
							@Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                registerButton.setVisibility(View.VISIBLE);
							}
						});
					} else {
						viewPager.setCurrentItem(1);
					}
					break;
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Set up back button to handle go back
		home = findViewById(R.id.toolbar_back_button);
		home.setOnClickListener(v -> finish());
		FontManager.markAsIconContainer(findViewById(R.id.toolbar_back_button), iconFont);

		// Set up loading dialog to display while processing
		dialog = new Dialog(RegisterActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.view_loading);
		dialog.setCanceledOnTouchOutside(false);
	}

	private void addUseTermAccepted(){
		// Terms version and date come from the intent; if the caller sent none, both default to 0.
		int version_user_terms = getIntent().getIntExtra("version_user_terms", 0);
		long date_user_terms = getIntent().getLongExtra("date_user_terms", 0);


		Terms terms = new Terms();
		terms.setVersion(version_user_terms);
		terms.setDate(date_user_terms);

		App app = new App();
		app.addTerms(terms);
		user.setApp(app);
	}

	/**
	 * The list order sets the page order: fragment 1, 2, then 3.
	 */
	private List<Fragment> getFragments() {

		List<Fragment> fList = new ArrayList<>();

		fList.add(registerFragment1);
		fList.add(registerFragment2);
		fList.add(registerFragment3);

		return fList;
	}

	/**
	 * Needs the user already filled by all three pages; does nothing but show a snackbar when
	 * offline.
	 */
	public void register() {

		// Check connectivity
		if (NetworkUtil.connectionType(context).equals("OFFLINE")) {
			errorSnack.setText(getResources().getString(R.string.dialog_connectivity_message)).show();
		} else {
			// Show loading wheel
			dialog.show();

			// The first subscribeOn(io) is the one that takes effect for the register call; the
			// later observeOn calls decide where each following step runs.
			registerSubscription = SigaRestApi.register(context, user)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.onErrorResumeNext(throwable -> {
					Log.i("Register Activity", "register error");
					dialog.hide();
					errorSnack.setText(getResources().getString(R.string.dialog_error_registerUser_message)).show();
					return Observable.empty();
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.io())
				.observeOn(Schedulers.io())
				.flatMap(responseEntity -> {
					// Only 201 Created leads to login; the App gets device details and the
					// credentials the user entered on the form.
					if (responseEntity.getStatusCode() == HttpStatus.CREATED) {
						// Update app information in the user object
						user.getApp().setVersion(AppUtil.getAppVersionCode(context));
						user.getApp().setOs("android");
						user.getApp().setOsVersion(Integer.toString(Build.VERSION.SDK_INT));
						user.getApp().setManufacturer(Build.MANUFACTURER);
						user.getApp().setUsername(user.getCredentials().getUsername());
						user.getApp().setPassword(user.getCredentials().getPassword());

						// Log in to obtain the user token from the server
						return SigaRestApi.login(user, context);
					}
					// Any other register status becomes an error carrying the status text, which
					// reaches the error callback below and returns the user to login.
					return Observable.error(new Exception(responseEntity.getStatusCode().toString()));
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(responseEntity -> {
					Log.i("Register Activity", "login success");
					// Both results are handled on the main thread; errors from the login call
					// arrive here too, because onErrorResumeNext sits above the flatMap and only
					// covers the register call.
					switch (responseEntity.getStatusCode()) {
						case OK:
							dialog.dismiss();
							// The local Motorist from the response body hides the form object, so
							// the server's copy is what gets stored; the session token is the
							// first value of the "x-auth-token" response header.
							Motorist user = responseEntity.getBody();

							//profile image
							user.getProfileImage();

							// Set up user service
							UserService.setToken(null, responseEntity.getHeaders().get("x-auth-token").get(0), context);
							UserService.setLoggedIn(context);
							UserService.setMotorist(user, context);

							//first trip status SharedPreferences
							SharedPreferencesDS.setTripStatus(RegisterActivity.this, new Status(SharedPreferencesDS.TRIP_AVAILABLE, false));
							// Start main menu activity
							context.startActivity(new Intent(context, MainActivity.class));
							((Activity) context).finish();
							break;
						// A login reply other than 200 shows the status in the snackbar and then
						// leaves for the login screen.
						default:
							dialog.dismiss();
							errorSnack.setText(getResources().getString(R.string.dialog_unknown_error_message) + " " + responseEntity.getStatusCode()).show();
							returnErrorToLogin();
							break;
					}
				}, throwable -> {
					// Login errors and non-201 register results end here and go back to the login
					// screen without a snackbar.
					Log.i("Register Activity", "login throwable");
					dialog.dismiss();
					returnErrorToLogin();
				});
		}
	}

	/**
	 * Opens LoginActivity with an error notification and closes this screen, so the form has to be
	 * filled in again.
	 */
	private void returnErrorToLogin() {
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra("notification_type", "error");
		intent.putExtra("notification", getResources().getString(R.string.dialog_userCreated_error_message));
		context.startActivity(intent);
		((Activity) context).finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loading dialog is dismissed before the running request is cancelled.
		dialog.dismiss();
		// A request still running no longer reaches this screen.
		if (registerSubscription != null)
			registerSubscription.unsubscribe();
	}
}
