/*
 * Holds one mail account's settings and writes them to, or rebuilds them from, shared preferences
 * under keys suffixed with the account's index, so several accounts share one preferences file.
 */
package com.lannelio.zenano.mail;

import android.content.SharedPreferences;

public class MailInfo {
	private String mUserName;
	private String mPassword;
	
	private String mHost;
	private static final String HOST = "HOST";

	private int mType;
	private static final String TYPE = "TYPE";
	
	private String mMailName;
	private static final String MAILNAME = "MAIL_NAME";

	private static final String USERNAME = "USERNAME";

	private static final String PASSWORD = "PASSWORD";

	private static final String PORT = "PORT";

	private int mPort;

	/**
	 * Values meant for mType; load accepts any non-negative type, not only these two.
	 */
	public static int MAIL_TYPE_POP3 = 0;
	public static int MAIL_TYPE_IMAP = 1;

	public MailInfo(String mailName, String userName, String pwd,
			String host, int port, int type) {
		
		mUserName = userName;
		mPassword = pwd;
		mHost = host;

		mType = type;
		mPort = port;
		mMailName = mailName;
	}
	public String getMailName() {
		return mMailName;
	}

	public int getType() {
		return mType;
	}

	public int getPort() {
		return mPort;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getHost() {
		return mHost;
	}

	public boolean save(SharedPreferences.Editor edit, int idx) {
		edit.putString(MAILNAME + idx, mMailName);
		edit.putString(USERNAME + idx, mUserName);
		edit.putString(PASSWORD + idx, mPassword);
		
		edit.putString(HOST + idx, mHost);
	
		edit.putInt(PORT + idx, mPort);
		edit.putInt(TYPE + idx, mType);
		
		
		return true;
	}

	/**
	 * Missing strings come back null and missing ints as -1, so a null result means an absent or
	 * incomplete entry; a stored negative port or type is rejected the same way.
	 */
	public static MailInfo load(SharedPreferences sp, int idx) {
		String userName = sp.getString(USERNAME + idx, null);
		String pwd = sp.getString(PASSWORD + idx, null); 
		
		String host = sp.getString(HOST + idx, null); 

		int type = sp.getInt(TYPE + idx, -1);
		int port = sp.getInt(PORT + idx, -1);
		
		String mailName= sp.getString(MAILNAME + idx, null);
		if (userName != null && pwd != null && host != null 
				&& mailName != null
				&& type >= 0 && port >= 0) {
			return new MailInfo(mailName, userName, pwd, host, port, type);
		}
		return null;
	}
}
