/*
 * Shows the user terms text, read from an asset chosen by a version number, either read-only with
 * a dismiss button or as an accept step. The readOnly argument selects the mode, so the fragment
 * must be created with arguments. In accept mode the caller must register a listener with
 * setAgreeUseTermsResult before the dialog is created. Cancel reports false and next reports true,
 * each with the terms version and the click time, and then the dialog closes.
 */
package com.lanberen.siga.ui.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanberen.siga.R;
import com.lanberen.siga.util.FileManager;

public class UserTermsDialog extends DialogFragment {

    private TextView userTermsText;
    private LinearLayout buttonsCheckBox;
    private Button cancelButton;
    private Button nextButton;
    private Button dismissButton;
    private CheckBox checkBoxAcceptUseTerms;

    /**
     * Picks the asset name (userTerms_22.txt with this value) and is passed to the listener so the
     * accepted version can be recorded.
     */
    private int userTermsVersionCode = 22;

    private OnAgreeUserTermsResult mAgreeUserTermsResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the framework (rotation, restored process) without the caller's listener:
        // the terms close, and the user opens them again.
        if (mAgreeUserTermsResult == null && !getArguments().getBoolean("readOnly")) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_user_terms, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        userTermsText = view.findViewById(R.id.user_terms_text);
        userTermsText.setText(getTextUseTermsFromAssets());

        if (getArguments().getBoolean("readOnly")) {

            dismissButton = view.findViewById(R.id.dismiss_button);
            dismissButton.setVisibility(View.VISIBLE);
            dismissButton.setOnClickListener(v -> dismiss());

        } else {

            buttonsCheckBox = view.findViewById(R.id.buttons_checkbox_layout);
            buttonsCheckBox.setVisibility(View.VISIBLE);

            cancelButton = view.findViewById(R.id.cancel_button);
            cancelButton.setOnClickListener(button -> {
                mAgreeUserTermsResult.onAgreeUseTerms(false, userTermsVersionCode, System.currentTimeMillis());
                dismiss();
            });

            nextButton = view.findViewById(R.id.next_button);
            nextButton.setOnClickListener(button -> {
                mAgreeUserTermsResult.onAgreeUseTerms(true, userTermsVersionCode, System.currentTimeMillis());
                dismiss();
            });

            checkBoxAcceptUseTerms = view.findViewById(R.id.checkbox_accept_use_terms);
            // Next is clickable only while the checkbox is ticked; unticking disables it again.
            checkBoxAcceptUseTerms.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                nextButton.setEnabled(isChecked);
            });
        }
    }

    public String getTextUseTermsFromAssets() {
        return FileManager.getTextFromAssets(getActivity(), "userTerms_" + userTermsVersionCode + ".txt");
    }

    public void setAgreeUseTermsResult(OnAgreeUserTermsResult mAgreeUserTermsResult) {
        this.mAgreeUserTermsResult = mAgreeUserTermsResult;
    }

    public interface OnAgreeUserTermsResult {
        /**
         * date is the click time from System.currentTimeMillis, in milliseconds since the epoch.
         */
        void onAgreeUseTerms(boolean result, int userTermsVersionCode, long date);
    }
}
