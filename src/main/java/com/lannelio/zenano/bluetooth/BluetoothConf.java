/*
 * Keeps the chosen Bluetooth device's address and name in the MAIN_CONF shared preferences and
 * describes that choice for the application's configuration list. load and save move the two
 * strings between memory and preferences. setBluetoothAddress changes only memory, so callers save
 * afterwards. The status counts as on whenever an address is held, and getSummary names the
 * device, falling back to the address.
 */
package com.lannelio.zenano.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lannelio.zenano.NotificationApplication;
import com.lannelio.zenano.R;

public class BluetoothConf extends NotificationApplication.ConfIntf {
	private static final String SPNAME = "MAIN_CONF";
	private static final String BTADDR = "BTADDR";
	private static final String BTNAME = "BTNAME";
	private String mBluetoothAddress;
	private String mBluetoothName;
	/**
	 * Kept in memory only: neither save nor load touches it, and it starts as true.
	 */
	private boolean mConnected = true;
	private Context mContext;
	public BluetoothConf(Context c){
		mContext = c;
	}
	
	public void setConnected(boolean connected){
		mConnected = connected;
	}
	
	public boolean getConnected(){
		return mConnected;
	}
	
	@Override
	public boolean save(Context c) {
		SharedPreferences sp = c.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		// Putting a null address removes the key, so a later load reads null and the status shows
		// as off.
		edit.putString(BTADDR, mBluetoothAddress);
		edit.putString(BTNAME, mBluetoothName);
		return edit.commit();
	}

	@Override
	public boolean load(Context c) {
		SharedPreferences sp = c.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
		mBluetoothAddress = sp.getString(BTADDR, null);
		mBluetoothName = sp.getString(BTNAME, null);
		// Missing keys load as null; the method always reports success.
		return true;
	}

	@Override
	public String getName() {
		return mContext.getString(R.string.title_bluetooth_set);
	}

	@Override
	public boolean isStatusOn() {
		return mBluetoothAddress != null;
	}

	@Override
	public boolean hasConf() {
		return true;
	}

	@Override
	public String getSummary() {
		String s;
		if(mBluetoothAddress != null){
			s = mContext.getString(R.string.bluetooth_set_ready);
			String name = mBluetoothName;
			// Only a null name falls back to the address; an empty stored name is used as it is.
			if(name == null){
				name = mBluetoothAddress;
			}
			s = String.format(s, name);
		}else{
			s = mContext.getString(R.string.bluetooth_set_not_ready);
		}
		return s;
	}

	@Override
	public void startActivity(Context c) {
		Intent intent = new Intent(c, BluetoothActivity.class);
        c.startActivity(intent);
	}

	@Override
	public boolean needOnOff() {
		return false;
	}
	
	
	public String getBluetoothAddress(){
		return mBluetoothAddress;
	}
	public void setBluetoothAddress(String addr, String name){
		mBluetoothAddress = addr;
		mBluetoothName = name;
	}

	@Override
	public int getIcon() {
		return R.drawable.icon_bluetooth;
	}

}
