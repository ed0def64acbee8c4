package com.lanberen.siga.ui.fragments;

import androidx.fragment.app.Fragment;

/**
 * Has no view of its own: without an onCreateView override it returns null.
 */
public class JournalFragment extends Fragment {

    public JournalFragment() {
        // Required empty public constructor
    }

}
