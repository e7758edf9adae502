/*
 * Holds a push message's id, title and text, set in the constructor and read through getters.
 */
package com.lannelio.zenano.account;

public class PushMsg {
	String mTitle;
	String mMsg;
	int mId;
	public PushMsg(int id, String title, String msg){
		mTitle = title;
		mMsg = msg;
		mId = id;
	}
	
	public int getId(){
		return mId;
	}
	
	public String getMessage(){
		return mMsg;
	}
	
	public String getTitle(){
		return mTitle;
	}
}
