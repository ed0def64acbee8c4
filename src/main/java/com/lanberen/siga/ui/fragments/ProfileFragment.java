/*
 * Shows the stored motorist's profile, with name, document id, birth date, address, email and
 * profile picture. A tap on the document row opens a full-screen dialog that loads the document
 * image. onViewCreated loads the fonts, then initUI binds the views and builds the dialog, then
 * updateProfile fills them in. updateProfile is public and can be called again to refresh, but
 * only after initUI has run. Text comes from SharedPreferencesDS, while both image URLs come from
 * UserService.getMotorist; Picasso loads both images.
 */
package com.lanberen.siga.ui.fragments;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.service.UserService;
import com.lanberen.siga.util.FontManager;
import com.lanberen.siga.util.ImageUtil;

import java.text.SimpleDateFormat;

/**
 * Displays the Motorist profile information.
 * 
 */
public class ProfileFragment extends Fragment {

	private Typeface typeFace;
	private Typeface iconTypeface;
	private Dialog documentImageDialog;

	private TabHost tabsHost;
	private TextView name;
	private TextView address;
	private TextView email;
	private TextView documentId;
	private RelativeLayout documentLayout;
	private TextView documentImageTextView;
	private ImageView documentImageView;
	private ImageView profilePic;

	private TextView distance;
	private TextView duration;
	private TextView numberPlate;
	private TextView company;
	private TextView trips;

	private TextView distanceHeader;
	private TextView durationHeader;
	private TextView tripsHeader;

	private TextView dob;

	private ImageView editProfile;

	private Motorist user;
	

	// ------------------------------
	// --------- SuperClass ---------
	// ------------------------------
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The fonts must be loaded before initUI, which applies typeFace to the label views.
		typeFace = FontManager.getTypeface(getActivity(),
				"fonts/OpenSans-Regular.ttf");
		iconTypeface = FontManager.getTypeface(getActivity(),
				"fonts/fontawesome-webfont.ttf");

		initUI(view);
		updateProfile();
	}

	/**
	 * This method retrieves the updated Motorist Profile from the SharedPreferences.
	 */
	public void updateProfile() {
		user = SharedPreferencesDS.getMotorist(getActivity());
		// Formats the birth date as two-digit day, two-digit month and four-digit year, using the
		// default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		name.setTypeface(typeFace);
		// Capitalises the first letter of each name and lowercases the rest, e.g. "jOHN" and
		// "smITH" give "John Smith". If either name is empty, both are joined as stored, since
		// substring(0, 1) would throw on an empty string.
		if(user.getFirstName().length() > 0 && user.getLastName().length() > 0) {
			name.setText(user.getFirstName().substring(0, 1).toUpperCase() + user.getFirstName().substring(1).toLowerCase() 
					+  " " +	user.getLastName().substring(0, 1).toUpperCase() + user.getLastName().substring(1).toLowerCase());
		}else {
			name.setText(user.getFirstName() +  " " +	user.getLastName());
		}
		documentId.setText(user.getDocumentId());
		documentId.setTypeface(typeFace);
		// The company is always shown as "-".
		company.setText("-");
		company.setTypeface(typeFace);
		company.setText("-");
		dob.setText(sdf.format(user.getDateOfBirth()));
		dob.setTypeface(typeFace);
		address.setText(user.getAddress().getComplete());
		address.setTypeface(typeFace);
		email.setText(user.getEmail());
		email.setTypeface(typeFace);

		documentImageTextView.setText(R.string.fa_icon_external_link);
		documentImageTextView.setTypeface(iconTypeface);
		FontManager.markAsIconContainer(documentImageTextView, iconTypeface);

		documentImageDialog.setCanceledOnTouchOutside(true);
		// Each call replaces the earlier listener, so repeated refreshes do not stack handlers.
		documentLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The image is reloaded on every tap, so the URL is read again each time.
				loadDocumentImage();
				documentImageDialog.show();

			}
		});
		
		ImageUtil.getPicasso(getActivity()).load((UserService.getMotorist(getActivity()).getUrlProfileImage())).into(profilePic);

	}


	/**
	 * Initializes every element of the UI.
	 * 
	 * @param view the fragment's root view
	 */
	private void initUI(View view) {
		// These label views are only styled; only the value views are kept in fields.
		TextView t = view.findViewById(R.id.company);
		t.setTypeface(typeFace);

		t = view.findViewById(R.id.drive);
		t.setTypeface(typeFace);

		t = view.findViewById(R.id.address);
		t.setTypeface(typeFace);

		t = view.findViewById(R.id.email);
		t.setTypeface(typeFace);

		// Profile TextViews
		name = view.findViewById(R.id.profile_name_textView);
		documentId = view.findViewById(R.id.document_text);
		company = view.findViewById(R.id.company_textView);
		dob = view.findViewById(R.id.profile_dob_textView);
		address = view.findViewById(R.id.profile_address_textView);
		email = view.findViewById(R.id.trip_destination);
		documentLayout = view
				.findViewById(R.id.document_layout);
		documentImageTextView = view
				.findViewById(R.id.document_image_textView);

		// Document Image Dialog
		documentImageDialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		documentImageDialog.setContentView(R.layout.dialog_image_expanded);
		documentImageDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);

		// X button to close the document pic Dialog
		ImageView close = documentImageDialog
				.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				documentImageDialog.dismiss();

			}
		});

		// ImageView to see the document image
		documentImageView = documentImageDialog
				.findViewById(R.id.image);
		// ------------------------------------
		// -------- Documents Layout ----------
		// ------------------------------------
		documentLayout = view
				.findViewById(R.id.document_layout);
		
		//-------------------------------------
		// -------------- Image --------------
		//-------------------------------------
		profilePic = view.findViewById(R.id.profile_imageView);
	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissed here so the dialog is not left open after its activity window goes away.
		documentImageDialog.dismiss();
	}

	/**
	 * Load document picture through Picasso.
	 */
	private void loadDocumentImage() {
		ImageUtil.getPicasso(getActivity()).load((UserService.getMotorist(getActivity()).getUrlDocumentImage())).into(documentImageView);
	}

}
