/*
 * Collects incoming mail notifications as JSON strings keyed by their time, hands them out newest
 * first, at most MAX_MAILS at a time, and persists the mail accounts plus a last-delivered time
 * mark in the MailConf preferences. addNewMail drops anything not newer than mLastMail. getNewMail
 * numbers the pending items and then raises mLastMail past the newest one, so entries it has
 * already returned are flagged as seen on later calls until clearMail empties the map.
 */
package com.lannelio.zenano.mail;

import android.content.Context;
import android.content.SharedPreferences;

import com.common.utils.Utils;
import com.lannelio.zenano.NotificationApplication;
import com.lannelio.zenano.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MailConf extends NotificationApplication.ConfIntf {
	private static final String LAST_MAIL = "LAST_MAIL";
	private static final String SIZE = "SIZE";
	public static final int  MAX_MAILS = 10;
	
	protected Context mContext;
	private static final String SPNAME = "MailConf";
	/**
	 * Static but filled in by the constructor, so addNewMail relies on a MailConf having been
	 * built first.
	 */
	private static String DEFAULT_NO_MSG ;
	protected List<MailInfo> mMailInfos;
	/**
	 * TreeMap keeps keys in ascending time order, which getNewMail walks backwards; a second mail
	 * with the same time replaces the first.
	 */
	protected Map<Long, String> mNewMail = new TreeMap<Long, String>();
	/**
	 * Time mark in milliseconds: mails at or below it are ignored by addNewMail and flagged
	 * EventType 4 by getNewMail.
	 */
	protected long mLastMail = 0;
	
	protected int getType() {
		return NotificationApplication.BT_MSG_MAIL;
	}
	
	public Date getLastMail() {
		return new Date(mLastMail);
	}

	public MailConf (Context context) {
		mContext = context;
		mMailInfos = new ArrayList<MailInfo>();
		DEFAULT_NO_MSG = context.getString(R.string.default_no_message);
	}


	public void addNewMail(String mailJson) {
		
		try {
			JSONObject json = new JSONObject(mailJson);
			String time = json.getString("T");
			long key = Utils.getStringTime(time);
			
			String m = json.getString("M");
			if (m.trim().length() == 0) {
				json.put("M", DEFAULT_NO_MSG);
			}
			// Only mails strictly newer than the mark are queued; bad JSON or a missing T or M
			// field is logged and the mail dropped.
			if (key > mLastMail) {
				mNewMail.put(key, json.toString());
			} else {
				Utils.writeMsgL("Ignore mail:\t" + key + ", " + key + ", " + mailJson);
			}
		} catch (JSONException e) {
			Utils.writeMsg(e);
			Utils.writeMsg(mailJson);
			
		}
		
	}
	
	public void clearMail() {
		mNewMail = new TreeMap<Long, String>();
	}

	public List<String> getNewMail() {
		List<String> ret = new ArrayList<String>();
		
		Set<Long> keys = mNewMail.keySet();
		Long[] keysA = new Long[keys.size()];
		keysA = keys.toArray(keysA);
		long max = 0;
		int index = 1;
		// Newest mails first
		for (int i = keysA.length - 1; i >= 0; i--) {
			Long key = keysA[i];
			String msgstr = mNewMail.get(key);
			JSONObject json;
			try {
				json = new JSONObject(msgstr);
				// Entries still in the map from an earlier call are now at or below the raised
				// mark, so they go out flagged EventType 4.
				if (key <= mLastMail) {
					json.put("EventType", 4);
				}
				
			
				json.put("Index", index++);
				msgstr = json.toString();
			
				if (max < key) {
					max = key;
				}
				if (ret.size() < MAX_MAILS) {
					ret.add(msgstr);
				} else {
					break;
				}

			} catch (JSONException e) {
				continue;
			}
		}
		// Example: queued times 100, 200, 300 with mark 0 return 300, 200, 100 as Index 1, 2, 3
		// and set the mark to 301, so a repeat call flags all three EventType 4.
		if (mLastMail < max ) {
			mLastMail = max + 1;
		}
		// With nothing queued, one placeholder with Index 0 and EventType 4 is returned, so
		// callers still get an item.
		if (ret.size() == 0) {
			try {
				JSONObject json = new JSONObject();
				
				json.put("EventType", 4);
				json.put("Index", 0);
				json.put("S", "S");
				json.put("M", "M");
				json.put("T", Utils.getTimeString(new Date()));
				json.put("R", "R");
				json.put("N", "");
				json.put("Type", getType());
				ret.add(json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	@Override
	public boolean save(Context context) {
		SharedPreferences sp = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		
		// SIZE tells load how many indexed entries to read back.
		edit.putInt(SIZE, mMailInfos.size());
		int idx = 0;
		for (MailInfo mi: mMailInfos) {
			mi.save(edit, idx++);
		}
		edit.putLong(LAST_MAIL, mLastMail);
		
		boolean ret = edit.commit();
		Utils.writeMsgD("Save mai:\t" + ret + ", " + mMailInfos.size());
		return ret;
	}

	@Override
	public boolean load(Context context) {
		SharedPreferences sp = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
		
		// A default of -1 skips the loop when nothing was saved; entries that fail to load are
		// skipped, and load appends to whatever the list already holds.
		int sz = sp.getInt(SIZE, -1);

		Utils.writeMsgD("load mai:\t" + sz);
		
		for (int i = 0; i < sz; i++) {
			MailInfo mi = MailInfo.load(sp, i);
			if (mi != null) {
				addMailConf(mi);
			} else {
				Utils.writeMsgD("Fail to load mai:\t" + i);
			}
		}
		mLastMail = sp.getLong(LAST_MAIL, 0);
		return true;
	}

	@Override
	public String getName() {
		return mContext.getString(R.string.title_activity_mail);
	}

	@Override
	public String getSummary() {
		return mContext.getString(R.string.mail_summary);
	}
	
	@Override
	public void startActivity(Context context) {
	}
	
	@Override
	public int getIcon() {
		return R.drawable.icon_mail;
	}
	public void deleteMailInfo(MailInfo mi) {
		mMailInfos.remove(mi);
	}

	public void addMailConf(MailInfo mailInfo) {
		mMailInfos.add(mailInfo);
	}

	public void setMailConf(int index, MailInfo mailInfo) {
		mMailInfos.set(index, mailInfo);
		
	}

	public List<MailInfo> getMailInf() {
		return mMailInfos;
	}
}
