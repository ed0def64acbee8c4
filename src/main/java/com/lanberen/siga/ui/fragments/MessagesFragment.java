/*
 * Lists the current motorist's conversations from MessagesDataSource and opens MessageActivity for
 * the tapped one. A long-press shows a Delete menu item; after a confirm dialog, that conversation
 * is removed from the database and from the list. The fragment's messages list is what clicks,
 * deletes and the adapter all refer to by position, so their order must agree. A broadcast
 * receiver is registered on the activity for as long as the view exists.
 */
package com.lanberen.siga.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Message;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.persistance.datasource.MessagesDataSource;
import com.lanberen.siga.service.UserService;
import com.lanberen.siga.ui.activities.MessageActivity;
import com.lanberen.siga.ui.adapters.ConversationAdapter;
import com.lanberen.siga.ui.dialog.DefaultAlertDialog;

import java.util.List;

/**
 * This class displays all the user's conversations.
 * 
 */
public class MessagesFragment extends ListFragment {
	private ConversationAdapter conversationsAdapter;
	private MessagesDataSource dataSource;
	private BroadcastReceiver broadcastReceiver;
	private List<Message> messages;
	private int clickedItemId;
	private Context context;
	private Motorist user;

	// -------------------------------------------------
	// -------------Overriding Superclass --------------
	// -------------------------------------------------

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Kept for the adapter and for the confirm dialog, which runs later.
		context = getActivity();
		// The empty view starts GONE; the ListView makes it visible only while the adapter is
		// empty.
		getListView().setEmptyView(
				emptyListView(getActivity().getResources().getString(
						R.string.message_no_messages)));
		// Opaque grey divider, one pixel high.
		getListView().setDivider(new ColorDrawable(0xffaaaaaa));
		getListView().setDividerHeight(1);
		getListView().setBackgroundColor(Color.WHITE);

		user = UserService.getMotorist(context);

		// Opened just for the query and closed right after; the delete listener follows the same
		// open and close pattern.
		dataSource = new MessagesDataSource(getActivity());
		dataSource.open();
		messages = dataSource.getAllConversations(user.getId().toString());
		dataSource.close();

		conversationsAdapter = new ConversationAdapter(messages,context);
		setListAdapter(conversationsAdapter);

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onReceiveMessage(intent);
			}
		};
		// Makes a long-press on a row call onCreateContextMenu.
		registerForContextMenu(getListView());

		// Registered on the activity here, for each new view, and unregistered in onDestroyView.
		// Every broadcast with this action calls onReceiveMessage.
		getActivity().registerReceiver(broadcastReceiver,
				new IntentFilter("com.lanberen.siga.messagebroadcast"));

	}

	/**
	 * Empty view in case the user doesn't have any conversations
	 * 
	 * @param text text to display
	 * @return the empty view
	 */
	private TextView emptyListView(String text) {
		TextView emptyView = new TextView(getActivity());
		emptyView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		emptyView.setBackgroundColor(Color.WHITE);

		emptyView.setText(text);
		emptyView.setTextSize(12);
		emptyView.setVisibility(View.GONE);
		emptyView.setGravity(Gravity.CENTER);

		((ViewGroup) getListView().getParent()).addView(emptyView);

		return emptyView;
	}

	/**
	 * When a conversation is clicked, the messages in that conversation are
	 * displayed
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(getActivity(), MessageActivity.class);
		// The position indexes messages directly, so that list must be in the adapter's order.
		intent.putExtra("sender", messages.get(position).getSenderId());
		startActivity(intent);
	}

	// -------------------------------------------------
	// ------------------- Context Menu ----------------
	// -------------------------------------------------

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		if (v.getId() == getListView().getId()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int menuItemIndex = 0;
			// The row's adapter id becomes the menu item id; onContextItemSelected reads it back
			// and uses it as the index into messages.
			menu.add(0,(int) info.id,
					menuItemIndex, "Delete");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Stored in a field because the dialog's listener runs later.
		clickedItemId = item.getItemId();

		DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dataSource.open();
				// Deletes every stored message from that sender, i.e. the whole conversation.
				dataSource.deleteConversation(messages.get(clickedItemId)
						.getSenderId());
				dataSource.close();
				// clickedItemId is an int, so this removes by index rather than by object.
				messages.remove(clickedItemId);
				conversationsAdapter.notifyDataSetChanged();
			}
		};

		DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		DefaultAlertDialog.alertDialog(getActivity().getResources().getString(
				R.string.dialog_message_deleteConversation_header),
				getActivity().getResources().getString(
						R.string.dialog_message_deleteConversation_message),
						context,posListener, negListener);

		// The item counts as handled as soon as the dialog is shown, whatever the user chooses.
		return true;
	}

	// -------------------------------------------------
	// -------------------Broadcast---------------------
	// -------------------------------------------------
	
	private void onReceiveMessage(Intent intent) {
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onActivityCreated, so each view registers and unregisters
		// once.
		if (broadcastReceiver != null) {
			getActivity().unregisterReceiver(broadcastReceiver);
		}
	}

}
