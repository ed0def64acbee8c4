/*
 * Shows the user's chats in a vertical RecyclerView filled by a ChatAdapter, which is given this
 * fragment and its context. A full-screen loading dialog is built here, but the shown code never
 * displays it. When the view is destroyed, the adapter is told to remove its chat listeners.
 */
package com.lanberen.siga.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanberen.siga.R;
import com.lanberen.siga.ui.adapters.ChatAdapter;

public class ChatFragment extends Fragment {

	private ChatAdapter chatAdapter;
	private RecyclerView chats;
	private Dialog dialog;
	/**
	 * Public, and the adapter is given this fragment, so the adapter can reach this empty-list
	 * label.
	 */
	public TextView textNoChats;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chat, container, false);
		dialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.view_loading);
		dialog.setCanceledOnTouchOutside(false);
		textNoChats = view.findViewById(R.id.text_no_chats);
		chats = view.findViewById(R.id.chats);
		chats.setLayoutManager(new LinearLayoutManager(getContext()));
		chatAdapter = new ChatAdapter(this, getContext());
		chats.setAdapter(chatAdapter);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The adapter outlives nothing on its own, so its listeners are removed here; otherwise
		// they would keep updating a list whose view is gone.
		chatAdapter.removeListenerChats();
	}
}
