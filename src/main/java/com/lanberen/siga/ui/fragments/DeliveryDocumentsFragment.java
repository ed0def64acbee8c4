/*
 * Lists the delivery records held in the local datasource, in reverse of the order the datasource
 * returns them. The same in-memory list backs the adapter, the status broadcast receiver and the
 * tap menus, and each change to it is followed by notifyDataSetChanged. Broadcasts carrying a
 * record UUID and a send status update the matching rows. Tapping a row with status 1 or 2 offers
 * deleting it or deleting every status-2 record. Tapping a row with status 3 also offers resending
 * it through RecordService.
 */
package com.lanberen.siga.ui.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Record;
import com.lanberen.siga.persistance.datasource.RecordDataSource;
import com.lanberen.siga.service.RecordService;
import com.lanberen.siga.ui.adapters.DeliveryAdapter;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class DeliveryDocumentsFragment extends Fragment {

	private ListView listView;
	private List<Record> records;
	private DeliveryAdapter deliveryAdapter;
	private BroadcastReceiver broadcastReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_delivery_document, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The datasource is opened only long enough to read all records; after that the fragment
		// works on the in-memory list.
		RecordDataSource datasource = new RecordDataSource(getActivity());
		datasource.open();
		records = datasource.getRecords();
		// The list is reversed in place, and that same instance goes to the adapter, so later
		// edits to records show up in the rows.
		Collections.reverse(records);
		datasource.close();
		deliveryAdapter = new DeliveryAdapter(records, getActivity());
		listView = view.findViewById(R.id.listView);
		listView.setAdapter(deliveryAdapter);
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// RecordService puts the record's UUID; the status defaults to -1 when missing.
				UUID id = (UUID) intent.getSerializableExtra("ID");
				int status = intent.getIntExtra("SEND_STATUS", -1);
				// Every record is checked by UUID equality. An unknown id changes nothing, but the
				// adapter is still refreshed.
				for (Record r : records) {
					if (r.getId().equals(id)) {
						r.setSendStatusCode(status);
					}
				}
				deliveryAdapter.notifyDataSetChanged();
			}
		};
		// The action string must match the one the sender broadcasts, or no updates arrive.
		getActivity().registerReceiver(broadcastReceiver, new IntentFilter("com.lanberen.siga.deliverybroardcast"));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, final int position, long id) {
				actionDialog(position);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException, so
			// the exception is swallowed here and in onDestroy.
			getActivity().unregisterReceiver(broadcastReceiver);
		}catch(Exception e) {}
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(broadcastReceiver, new IntentFilter("com.lanberen.siga.deliverybroardcast"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			getActivity().unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {}
	}

	private void actionDialog(final int position) {
		System.out.println("00000000000000000000000000000000000");
		Log.d("DeliveryDocFrag", "status code" + records.get(position).getSendStatusCode());
		// Records with status 1 or 2 get the two-item menu; records with status 3 get the
		// three-item menu below; any other status opens no menu.
		if ((records.get(position).getSendStatusCode() == 2) || (records.get(position).getSendStatusCode() == 1)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setItems(getActivity().getResources().getStringArray(R.array.delivery_actions_sent), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case 0:
							RecordDataSource datasource = new RecordDataSource(getActivity());
							datasource.open();
							// The row is deleted from the database first and then removed from the
							// list at the tapped position.
							datasource.deleteRecord(records.get(position).getId());
							datasource.close();
							records.remove(position);
							deliveryAdapter.notifyDataSetChanged();
							break;
						case 1:
							RecordDataSource ds = new RecordDataSource(getActivity());
							ds.open();
							// Removing through the iterator avoids
							// ConcurrentModificationException. Every record with status 2 is
							// deleted, whatever row was tapped.
							for (Iterator<Record> i = records.iterator(); i.hasNext(); ) {
								Record r = i.next();
								if (r.getSendStatusCode() == 2) {
									ds.deleteRecord(r.getId());
									i.remove();
								}
							}
							ds.close();
							deliveryAdapter.notifyDataSetChanged();
							break;
					}
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		if ((records.get(position).getSendStatusCode() == 3)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setItems(getActivity().getResources().getStringArray(R.array.delivery_actions), (d, which)-> {

					switch(which) {
						case 0:
							Record record = records.get(position);
							// Resending does not change the list here. The row's status changes
							// only when a broadcast with its new status reaches the receiver.
							RecordService recordService = new RecordService(getActivity(), record);
							recordService.sendRecord();
							break;
						case 1:
							RecordDataSource datasource = new RecordDataSource(getActivity());
							datasource.open();
							datasource.deleteRecord(records.get(position).getId());
							datasource.close();
							records.remove(position);
							deliveryAdapter.notifyDataSetChanged();
							break;
						case 2:
							RecordDataSource ds = new RecordDataSource(getActivity());
							ds.open();
							for (Iterator<Record> i = records.iterator(); i.hasNext(); ) {
								Record r = i.next();
								if (r.getSendStatusCode() == 2) {
									ds.deleteRecord(r.getId());
									i.remove();
								}
							}
							ds.close();
							deliveryAdapter.notifyDataSetChanged();
							break;
					}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
}
