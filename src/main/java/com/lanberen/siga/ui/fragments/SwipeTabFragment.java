/*
 * Shows the text from the "tab" argument in a simple message layout, one instance per tab.
 * onCreate reads the "tab" and "color" arguments, so the fragment must be given a non-null
 * arguments bundle before it is created. onCreateView then puts the tab text into the
 * empty_message TextView.
 */
package com.lanberen.siga.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanberen.siga.R;

public class SwipeTabFragment extends Fragment {
    private String tab;
    private int color;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tab = getArguments().getString("tab");
        color = getArguments().getInt("color");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.swipe_tab_text, null);
        TextView textView = view.findViewById(R.id.empty_message);
        textView.setText(tab);
        return view;
    }
}
