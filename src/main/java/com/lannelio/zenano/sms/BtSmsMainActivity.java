/*
 * Shows the reminder types as a radio list with the type stored in the calendar configuration
 * preselected; a tap stores the chosen position as the new type, saves it and closes the screen.
 */
package com.lannelio.zenano.sms;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.common.utils.RadioArray;
import com.lannelio.zenano.ModeActivity;
import com.lannelio.zenano.NotificationApplication;
import com.lannelio.zenano.R;

public class BtSmsMainActivity extends ModeActivity  implements
AdapterView.OnItemClickListener{

	private static final Handler mHandler = new Handler();
	private BluetoothAdapter mBtAdapter;
	private NotificationApplication mApp;

	int mType = 2;

	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (NotificationApplication) getApplication();
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (mBtAdapter == null) {
			// Finishing here skips the layout setup, so a device without Bluetooth closes the
			// screen without showing anything.
			finish();
			return;
		}

		mType = mApp.getCalenderConf().getType();
		
		setContentView(R.layout.sms_manager_rel);
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);
		
		String[] rTypes = getResources().getStringArray(R.array.reminder_type);
		RadioArray adapter = new RadioArray(this, mType, R.layout.info_layout, rTypes);
		mListView.setAdapter(adapter);
		
		initTitle(R.string.calender_activity_title);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
		mListView.setSelection(mType);
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The list position is stored directly as the type, so the order of the reminder_type
		// array defines the stored numbers.
		mType = position;
		mApp.getCalenderConf().setType(mType);
		mApp.getCalenderConf().save(mApp);
		finish();
	}
}
