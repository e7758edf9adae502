/*
 * Stores the SMS feature's on/off status in the user_config preferences and reads new messages
 * from the SMS inbox as JSON strings. refreshUnreadSms tracks the highest inbox _id it has seen in
 * a static field. The first call, made from load, only records the newest _id and returns nothing,
 * and each later call returns the messages above that mark, newest first, then raises it.
 * getJsonByMsg builds the JSON for each message.
 */
package com.lannelio.zenano.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.common.utils.Utils;
import com.lannelio.zenano.NotificationApplication;
import com.lannelio.zenano.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsConf extends NotificationApplication.ConfIntf {
	/**
	 * -2 means not yet initialised and -1 means the inbox was empty at initialisation; static, so
	 * the mark is shared by every instance and caller.
	 */
	private static int mMaxId = -2;
	private static String TAG = "SmsConf";
	
	Context mContext;
	
	public SmsConf (Context context) {
		mContext = context;
	}
	
	@Override
	public boolean save(Context context) {
		SharedPreferences sp = context.getSharedPreferences("user_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("STATUS", mStatus);
        return edit.commit();
	}

	@Override
	public boolean load(Context context) {
		SharedPreferences sp = context.getSharedPreferences("user_config", Context.MODE_PRIVATE);
        // Status defaults to on; loading also primes the inbox mark so that messages already
        // present are not reported later.
        mStatus = sp.getBoolean("STATUS", true);
        
        refreshUnreadSms(context);
        
		return true;
	}

	@Override
	public String getName() {
		return mContext.getString(R.string.title_activity_sms);
	}
	@Override
	public String getSummary() {
		return  mContext.getString(R.string.title_activity_sms);
	}
	@Override
	public void startActivity(Context context) {
	}
	
	@Override
	public int getIcon() {
		return R.drawable.icon_sms;
	}
	@Override
	public boolean hasConf() {
		return false;
	}
	
	@Override
	public boolean needOnOff() {
		return true;
	}
	
	public static List<String> refreshUnreadSms(Context context) {
		List<String> sms = new ArrayList<String>();
		Cursor cur = null;
		try{ 
            //获取短信 
                     
            String strUriInbox="content://sms/inbox"; 
             // With the mark at -1 no filter is set, so every inbox message counts as new.
             String selection = null;
            if (mMaxId > -1) {
            	selection = "_id > " + mMaxId;
            }
            cur = context.getContentResolver().query(Uri.parse(strUriInbox), null, selection, null, "_id desc");
            if (cur != null) {
            	 // New rows are read only after initialisation; the first call, or an empty
            	 // result, falls through to re-reading the newest _id.
            	 if (cur.getCount() != 0 && mMaxId != -2) {
            		 if (cur.moveToFirst()) { 
                         int index_Address = cur.getColumnIndex("address"); 
                         int index_Body = cur.getColumnIndex("body"); 
                         int index_Date = cur.getColumnIndex("date");    
                         int index_Read = cur.getColumnIndex("read"); 
                         int index_id = cur.getColumnIndex("_id");    
                         do { 
                             String strAddress = cur.getString(index_Address);
                             getContactByAddr(context, strAddress);
                     
                             String strbody = cur.getString(index_Body); 
                              
                             long longDate = cur.getLong(index_Date); 
                              
                             Date d = new Date(longDate); 
                              
                             int intRead = cur.getInt(index_Read);
                             
                             int intId = cur.getInt(index_id);
                                     
                             JSONObject jo = getJsonByMsg(strAddress, strbody, d);
                            	 
                             sms.add(jo.toString());
                         
                             // Rows come in descending _id order, so the first row sets the new
                             // mark. Example: mark 9 with new rows 11 and 10 returns both and
                             // moves the mark to 11.
                             if (mMaxId < intId) { 
                            	 mMaxId = intId;
                         		}
                         } while (cur.moveToNext());    
                    
                        if (!cur.isClosed()) { 
                                 cur.close();   
                                 cur = null;  
                   
                         } 
                  } 
                  else {
                	  Log.e(TAG, "No new message");
                  } 
            	 } else {
            		 if (!cur.isClosed()) { 
            			 cur.close();   
            			 cur = null;  
            		 } 
            		 // Initialize the mMaxId
            		 cur = context.getContentResolver().query(Uri.parse(strUriInbox), null, null, null, "_id desc");
            		 
            		 if (cur != null) {
            			 // The whole-inbox query sets the mark to the newest _id present now, or
            			 // leaves -1 when the inbox is empty.
            			 mMaxId = -1;
            			 int intId;
            			 if (cur!=null &&cur.moveToFirst()) { 
                             int index_id = cur.getColumnIndex("_id");
                             intId = cur.getInt(index_id);
                             mMaxId = intId;
            			 }
                   
                   
                         
                         if (!cur.isClosed()) { 
                        	 cur.close();   
                        	 cur = null;  
                       
                         } 
            		 }
            	 }
            }
            
            
            }catch(SQLiteException ex){ 
                    ex.printStackTrace(); 
            } finally {
                    // Closes a cursor left open by an exception or by a branch that did not close
                    // it itself.
                    if (cur != null && !cur.isClosed()) {
                            cur.close();
                    }
            }
            
            
            return sms;
	}
	/**
	 * Looks up a contact display name by phone address, keeping only the last 10 characters of a
	 * longer address; returns null when no contact matches or the query gives no cursor.
	 */
	private static String getContactByAddr(Context context, String strPerson) {
		String ret = null;
		// Match on the last 10 digits only
		if (strPerson.length() > 10) {
			strPerson = strPerson.substring(strPerson.length() - 10, strPerson.length());
		}
		String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };  
		Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, strPerson);  
		Cursor cur = context.getContentResolver().query(personUri, projection, null, null, null);  
		if (cur != null) {
		  if (cur.moveToFirst()) {  
		    int nameIdx = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);  
		    ret = cur.getString(nameIdx);  
		  }
		  cur.close();
		}  
		return ret;
	}
	
	public static JSONObject getJsonByMsg(String strPerson, String strbody, Date d) {
		JSONObject jo = new JSONObject();
		try {
			// Sender is capped at 20 characters and the body is passed through Utils.limitSms; a
			// JSONException is printed and the partly filled object is still returned.
			jo.put("Type", NotificationApplication.BT_MSG_SMS);
			jo.put("N", Utils.limitStrLen(strPerson, 20));
			jo.put("M", Utils.limitSms(strbody));
			jo.put("T", Utils.getTimeString(d));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}
}
