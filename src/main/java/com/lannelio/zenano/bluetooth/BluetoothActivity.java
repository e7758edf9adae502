/*
 * Lets the user pick which Bluetooth device the app uses, listing devices from the application and
 * marking the saved one with a radio icon. onResume reloads the list, prompts for Bluetooth
 * settings when the list is empty, and finds the saved address to preselect. onItemClick stores
 * the choice in the application's BluetoothConf, restarts or stops the SPP server through
 * BtSmsService, saves, and returns to the main screen. The list has one header view, so ListView
 * positions run one ahead of device indices.
 */
package com.lannelio.zenano.bluetooth;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.common.utils.Utils;
import com.lannelio.zenano.ModeActivity;
import com.lannelio.zenano.NotificationApplication;
import com.lannelio.zenano.R;
import com.lannelio.zenano.sms.BtSmsService;

import java.util.List;
import java.util.Vector;

public class BluetoothActivity extends ModeActivity implements AdapterView.OnItemClickListener{
	private static final Handler mHandler = new Handler();
	private ListView mListView;
	LayoutInflater mInflater;
	/**
	 * Replaced by the application's device list on each onResume; both onItemClick and the adapter
	 * index into it.
	 */
	List<BluetoothDevice> mDevices = new Vector<BluetoothDevice>();
	private NotificationApplication mApp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (NotificationApplication)getApplication();
		
		setContentView(R.layout.bluetooth_layout);
		mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		mListView = (ListView)findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);
		
		ImageView leftImg = (ImageView)findViewById(R.id.imageViewLeft);
		leftImg.setVisibility(View.GONE);
		ImageView rightImg = (ImageView)findViewById(R.id.imageViewRight);
		rightImg.setVisibility(View.GONE);
		
		// The header takes ListView position 0, which is why onItemClick subtracts one.
		TextView headView = (TextView) mInflater.inflate(R.layout.info_layout, mListView, false);
		headView.setText(R.string.bluetooth_info_label);
		mListView.addHeaderView(headView);
		
		initBottom();
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
		// Example: with one header, tapping position 3 picks mDevices.get(2); tapping the header
		// gives -1 and is ignored.
		int i = which -1;
		if(i >= 0){
			BluetoothDevice device = null;
			if(i < mDevices.size()){
				device = mDevices.get(i);
				mApp.getBluetoothConf().setBluetoothAddress(device.getAddress(), device.getName());
				Utils.writeMsgL("Bluetooth Clicked switch BluetoothActivity.java, 104 " + device.getAddress());
				BtSmsService.restartSppServer(mApp);
				mApp.getBluetoothConf().save(mApp);
			}else{
				Utils.writeMsgL("Bluetooth Clicked close");
				mApp.getBluetoothConf().setBluetoothAddress(null, "");
				BtSmsService.stopSppServer(mApp);
				mApp.getBluetoothConf().save(mApp);
			}
			// Both branches leave this screen after saving.
			startMainActvity(-1);
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mDevices = mApp.getConnectedDevices();
		// With no devices, the alert's button opens the system Bluetooth settings; the empty list
		// is still set as the adapter below.
		if(mDevices.size() == 0){
			Utils.showAlert(BluetoothActivity.this, R.string.app_name, R.string.turn_on_bluetooth, new ConnectBluetoothListener());
		}
		new AlertDialog.Builder(this)
		.setTitle(R.string.select_bluetooth_device);
		
		// Stays -1 when the saved address matches no device, including when no address is saved at
		// all.
		int selIdx = -1;
		String addr = mApp.getBluetoothConf().getBluetoothAddress();
		for(int i=0; i< mDevices.size(); i++){
			BluetoothDevice dev = mDevices.get(i);
			if(dev.getAddress().equals(addr)){
				selIdx = i;
				break;
			}
		}
		
		RadioAdapter adapter = new RadioAdapter(this, selIdx, mDevices);
		mListView.setAdapter(adapter);
		// Adds the header count to turn an adapter position into a ListView position; with no
		// match, -1 + 1 scrolls to the header.
		mListView.setSelection(selIdx + mListView.getHeaderViewsCount());
	}
	
	private class TurnOnBluetoothListener implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
		}
	}
	
	private class ConnectBluetoothListener implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			BluetoothActivity.this.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
		}
	}
	
	/**
	 * Each row shows the device name, its bond state and its connection state, with the selected
	 * radio icon on the row whose adapter position equals mSelected.
	 */
	class RadioAdapter extends ArrayAdapter<BluetoothDevice>{
		Drawable mSelectedPic;
		Drawable mUnselectedPic;
		int mSelected = -1;
		public RadioAdapter(Context context,  int selected, List<BluetoothDevice> objects){
			super(context, R.id.textViewTitle, objects);
			mSelectedPic = context.getResources().getDrawable(R.drawable.radio_on);
			mUnselectedPic = context.getResources().getDrawable(R.drawable.radio_off);
			mSelected = selected;
		}
		
		public void setSelected(int pos){
			mSelected = pos;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = convertView;
			// Reuses convertView when one is given; otherwise inflates select_item.
			if(ret == null){
				ret = mInflater.inflate(R.layout.select_item, parent, false); 
			}
			BluetoothDevice bd = getItem(position);
			TextView title = (TextView)ret.findViewById(R.id.textViewTitle);
			title.setText(bd.getName());
			TextView subtitle = (TextView)ret.findViewById(R.id.textViewSubTitle);
			String subTxt;
			switch(bd.getBondState()){
			case BluetoothDevice.BOND_BONDED:
				subTxt = getContext().getString(R.string.bluetooth_bounded);
				break;
			case BluetoothDevice.BOND_BONDING:
				subTxt = getContext().getString(R.string.bluetooth_bounding);
				break;
			case BluetoothDevice.BOND_NONE:
				subTxt = getContext().getString(R.string.bluetooth_bound_none);
				break;
			default:
				subTxt = getContext().getString(R.string.bluetooth_bound_unknown);
				break;
			}
			String addr = bd.getAddress();
			String connectText;
			// A device counts as connected when its address is in the application's connected set;
			// the subtitle joins the bond text and this text with " - ".
			if(mApp.getConnectedBluetoothDevices().contains(addr)){
				connectText = getString(R.string.bluetooth_connected);
			}else{
				connectText = getString(R.string.bluetooth_not_connected);
			}
			subTxt += " - " + connectText;
			subtitle.setText(subTxt);
			
			ImageView select = (ImageView)ret.findViewById(R.id.imageViewRadio);
			// mSelected is an adapter position, so no header offset applies here.
			if(mSelected == position){
				select.setImageDrawable(mSelectedPic);
			}else{
				select.setImageDrawable(mUnselectedPic);
			}
			return ret;
		}
	}
}
