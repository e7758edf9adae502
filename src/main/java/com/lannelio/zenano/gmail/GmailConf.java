/*
 * Holds the Gmail notification settings (user name, password, last-mail marker and on/off status)
 * and saves them in a private SharedPreferences file. It also creates the shared mail handler and
 * the calendar handler. On construction, and whenever the settings screen is requested without a
 * user name, it asks AccountManager for Google accounts that have the mail feature. The callback
 * registers every account with the mail handler and fills in an empty user name from the first
 * one. mIntent carries a pending screen launch from startActivity to that callback, which then
 * opens the screen or offers to add an account.
 */
package com.lannelio.zenano.gmail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.common.utils.Utils;
import com.lannelio.zenano.ModeActivity;
import com.lannelio.zenano.NotificationApplication;
import com.lannelio.zenano.R;
import com.lannelio.zenano.mail.MailConf;

import java.io.IOException;

public class GmailConf extends MailConf
{
	
	private static final String SPNAME                = "GmailConf";
	private static final String USERNAME              = "USERNAME";
	private static final String PASSWORD              = "PASSWORD";
	private static final String LAST_MAIL             = "LAST_MAIL";
	static final String         TAG                   = "WIME";
	
	private final static String ACCOUNT_TYPE_GOOGLE = "com.google";
	private final static String [] FEATURES_MAIL    = new String [] {"service_mail"};
	
    /**
     * Non-null only while a settings-screen launch waits for the account lookup; the callback
     * clears it.
     */
    private Intent mIntent                            = null;
    Context         mContext;
    ContentResolver mContentResolver;
    GmailHandler    mGmailHdl;
    CalendarEventHandler  mCalendarHdl;
    String          mUserName;
    String          mPassword;

    public GmailConf(Context context)
    {
    	super(context);
    	
    	mContext = context;
    	mContentResolver = mContext.getContentResolver();
    	mGmailHdl = GmailHandler.getHandler(mContext,mContentResolver);
    	mCalendarHdl = new CalendarEventHandler(mContext,mContentResolver);
    	mCalendarHdl.init();
    	
        mIntent = null;
    	// The lookup is asynchronous and passes no Handler, so its result arrives later on the
    	// main thread in AccountManagerCallbackListener.run.
    	getAccounts(mContext);
    	
    }

    @Override
    protected int     getType()
    {
    	return  NotificationApplication.BT_MSG_GMAIL;
    }
    
    private void getAccounts(Context context)
    {
    	AccountManager accountMgr = AccountManager.get(context);
    	
    	accountMgr.
    	  getAccountsByTypeAndFeatures(ACCOUNT_TYPE_GOOGLE, 
    			  FEATURES_MAIL, new AccountManagerCallbackListener(context), null);

    }
	
    private void onAccountResults(Account[]  accounts)
    {
    	Account                 account;
    	String                  acctName;
    	NotificationApplication na;
    
    	na = (NotificationApplication)mContext.getApplicationContext();
  
    	for (int i = 0; i < accounts.length; i++)
    	{
    		account = accounts[i];
    		acctName = account.name;
    		mGmailHdl.addAccount(acctName);
    		
    	    if (na.getGmailConf().getUserName() == null ||
    	   		na.getGmailConf().getUserName().trim().length() == 0)
    	   	{
    	    	na.getGmailConf().setUserName(acctName);
    	   		Utils.writeMsgD("UserName:\t" + acctName + "\n");
    	   	}
    		
    	}
    	 
    }
    
	@Override
	public boolean save(Context context)
	{
		SharedPreferences.Editor  editor = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE).edit();
		editor.putString(USERNAME, mUserName);
		editor.putString(PASSWORD, mPassword);
		editor.putLong(LAST_MAIL, mLastMail);
		// load reads this key back with a default of true.
		editor.putBoolean("STATUS", mStatus); 
		
		return editor.commit();
	}

	@Override
	public boolean load(Context context)
	{	
		SharedPreferences sp = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
		
		// The null defaults keep getUserName null until a stored or account-derived name exists,
		// which startActivity and the callback test.
		mUserName  = sp.getString(USERNAME, null);
		mPassword  = sp.getString(PASSWORD, null);
		mLastMail  = sp.getLong(LAST_MAIL, 0L);
		mStatus    = sp.getBoolean("STATUS", true); 
 
		return true;
	}

	public String     getName()
	{
		return mContext.getString(R.string.title_activity_gmail);
	}
	
	
	public String     getSummary()
	{
		return mContext.getString(R.string.gmail_summary);
	}

	
	public int        getIcon()
	{
		return R.drawable.icon_gmail;
	}
	
	public void startActivity(Context context)
	{
        mIntent = new Intent(context, GmailActivity.class);
        // Without a user name the launch is deferred: mIntent stays set and the lookup reruns so
        // the callback can start it.
        if (getUserName() != null)
        {
        	context.startActivity(mIntent);
        	mIntent = null;
        }
        else
        {
        	getAccounts(context);
        }
	}

	public String getUserName()
	{
		return mUserName;
	}


	public String getPassword()
	{
		return mPassword;
	}

	public void setUserName(String username)
	{
		int idx = username.indexOf('@');
		mUserName = idx >0 ? username.substring(0,idx) : username;
	}


	public void setPassword(String password)
	{
		mPassword = password;
	}

	private class AccountManagerCallbackListener  extends Handler
                                        implements AccountManagerCallback<Account[]> 
	{
		Context mContext;
		
		AccountManagerCallbackListener(Context context)
		{
			mContext = context;
		}

        final int OPEN_ACCOUNT                = 1;
		
	    /**
	     * The future is already complete here. On a cancel, I/O or authenticator failure the error
	     * is logged and accounts stay null, so registration is skipped but any pending launch is
	     * still handled.
	     */
	    public void run(AccountManagerFuture<Account[]> future) 
	    {
	    	Account[]     accounts = null;
	    	// now use the results
	        try 
	        {
	            accounts = future.getResult();
	        } 
	        catch (OperationCanceledException e) 
	        {
	            Log.e(TAG, "GS: got OperationCanceledException", e);
	        } 
	        catch (IOException e) 
	        {
	            Log.e(TAG, "GS: got IOException", e);
	        } 
	        catch (AuthenticatorException e) 
	        {
	            Log.e(TAG, "GS: got AuthenticatorException", e);
	        }

			if (accounts != null)
			{
				onAccountResults(accounts);	
			}
			
			if (mIntent != null)
			{
				if (getUserName() != null)
				{
					mContext.startActivity(mIntent);
				}
				else
				{
					// Targeted at this handler so that, when the alert delivers it, handleMessage
					// opens the add-account screen.
					final Message msg = new Message();
					msg.what = OPEN_ACCOUNT;
					msg.setTarget(this);
				    // The cast requires the context passed to getAccounts to be a ModeActivity,
				    // otherwise ClassCastException.
				    Utils.showAlert((ModeActivity)mContext, 
				    		        R.string.app_name,
				    		        R.string.gmail_account_not_set,
				    		        msg);					
				}
			}
			
			// Cleared in every case so that a later lookup result cannot launch the screen again.
			mIntent = null;
	    }

		public void handleMessage(Message message) 
		{
            switch(message.what)
            {
                case OPEN_ACCOUNT:
                    openAccount();
                    break;
            }

        }
		
		private void openAccount()
		{
            // Opens the system add-account settings; if no activity handles that action, an alert
            // reports it instead.
            Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
            try
            {
                mContext.startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                Utils.showAlert((ModeActivity)mContext, 
        		        R.string.app_name,
        		        R.string.gmail_account_not_installed);	                
            }

		}
	}
	
    /**
     * Same instance created and initialised in the constructor.
     */
    public CalendarEventHandler getCalendarHdl()
    {
    	return mCalendarHdl;
    }
    
    public GmailHandler getGmailHdl()
    {
    	return mGmailHdl;
    }

}
