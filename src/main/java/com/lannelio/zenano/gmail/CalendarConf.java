/*
 * Holds the calendar reminder setting, which is an index picked from a dialog list and stored in
 * the "user_config" preferences together with an on/off status flag. It also holds the alarm
 * PendingIntents that are currently scheduled. A click in the dialog stores the chosen index and
 * notifies every registered OnUpdate observer. getPreTime turns the index into a lead time in
 * milliseconds.
 */
package com.lannelio.zenano.gmail;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.lannelio.zenano.NotificationApplication;
import com.lannelio.zenano.R;

import java.util.ArrayList;
import java.util.List;

public class CalendarConf extends NotificationApplication.ConfIntf {

	private static String TAG = "CalendarConf";
	int mType;
	/**
	 * These are the alarms from the last calendar sync. CalendarEventHandler cancels each one
	 * before scheduling new ones, then stores the new list through putAlarms.
	 */
	private List<PendingIntent> mSenders = new ArrayList<PendingIntent>();
	private List<OnUpdate> mUpdater = new ArrayList<OnUpdate>();
	
	Context mContext;
	public CalendarConf(Context context) {
		super();
		mContext = context;
	}
	public List<PendingIntent> getAlarms() {
		return mSenders;
	}

	public void putAlarms(List<PendingIntent> sender) {
		// A null list is ignored, so the previous alarms stay recorded and can still be cancelled.
		if (sender != null) {
			this.mSenders = sender;
		}
	}

	@Override
	public boolean save(Context context) {
		SharedPreferences.Editor edit = context.getSharedPreferences("user_config", Context.MODE_PRIVATE).edit();
		edit.putInt("reminder", mType);
		edit.putBoolean("CALENDAR_STATUS", mStatus);
		// Returns false if the preferences write fails, and the in-memory values are kept either
		// way.
		return edit.commit();
	}

	@Override
	public boolean load(Context context) {
		SharedPreferences sp = context.getSharedPreferences("user_config", Context.MODE_PRIVATE);
		// When nothing has been saved yet the type defaults to 2, which getPreTime maps to 10
		// minutes, and the status defaults to on.
		mType = sp.getInt("reminder", 2);
		mStatus = sp.getBoolean("CALENDAR_STATUS", true);
		return true;
	}

	@Override
	public String getName() {
		return mContext.getString(R.string.calender_activity_title);
	}

	@Override
	public String getSummary() {
		return mContext.getString(R.string.calender_summary);
	}

	@Override
	public void startActivity(Context context) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.app_name);
		
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The list position is stored directly as the type, so the order of
				// R.array.reminder_type must match the cases in getPreTime. The choice is only
				// held in memory here, and save is what writes it.
				setType(which);
				for (OnUpdate updater: mUpdater) {
					updater.update();
				}
			}
		};
        builder.setItems(R.array.reminder_type, l);
        
        AlertDialog ad = builder.create();
        ad.show();
	}

	public void setType(int type) {
		this.mType = type;
	}

	public int getType() {
		return mType;
	}
	
	// Reminder lead time in milliseconds; -1 means reminders are off.
	public long getPreTime() {
		// Example: type 3 gives 1000*60*30 = 1,800,000 ms. Any type outside 0 to 3 leaves 0, which
		// means the reminder fires at the event start.
		long ret = 0;
		
		switch(mType) {
		case 0:
			ret = -1;
			break;
		case 1:
			ret = 1000*60*5;
			break;
		case 2:
			ret = 1000*60*10;
			break;
		case 3:
			ret = 1000*60*30;
			break;
			
		}	
		
		return ret;
	}
	@Override
	public int getIcon() {
		return R.drawable.icon_reminder;
	}
	/**
	 * Observers are only ever added and are kept for the life of this object.
	 */
	public void addObserver(OnUpdate updater) {
		mUpdater.add(updater);
	}
	public interface OnUpdate {
		public void update();
	}

}
