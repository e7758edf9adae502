/*
 * Turns content changes at a watched URI into a delayed Handler message carrying a fixed code and
 * that URI.
 */
package com.lannelio.zenano.sms;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

public class SmsObserver extends ContentObserver { 
	private static final int SEND_MSG_DELAY_TIME = 300;
    private Handler mHdl; 
    private Uri mUri;
    private int mCode;	
    private String mTag;
    
    public SmsObserver(Handler hndl, int code, Uri uri, String tag) {
            super(hndl); 
            mHdl = hndl;

            mCode = code;
            mUri = uri;
            mTag = tag;
    } 

    @Override 
    public void onChange(boolean selfChange) { 
            super.onChange(selfChange); 
            // Coalesce bursts of changes into one delayed message
            Message msg = new Message();
            msg.what = mCode;
            msg.obj = mUri;
            // Removing pending messages with this code first means a burst of changes within 300
            // ms yields one message, sent 300 ms after the last change.
            mHdl.removeMessages(mCode);
            mHdl.sendMessageDelayed(msg, SEND_MSG_DELAY_TIME);
    } 
}
