/*
 * Supplies the stored Gmail credentials to java.net authentication. The first request receives
 * them, and any later request on the same instance is treated as a rejection. In that case it
 * sends the failure message if the message still has a target, and returns null. authentError
 * records whether the prompt, host and site were all present on the latest request.
 */
package com.lannelio.zenano.gmail;

import android.os.Message;

import com.common.utils.Utils;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;

class GmailAuthenticator extends Authenticator {
    private String name;
    private String passwd;
    private boolean authentError;
    private int mCount;
    private Message mMsg; 

    public GmailAuthenticator(String name, String passwd, Message failMsg) {
        this.name = name;
        this.passwd = passwd;
        this.mCount = 0;
        mMsg = failMsg;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        String promptString = getRequestingPrompt();
        String hostname = getRequestingHost();
        InetAddress ipaddr = getRequestingSite();

        if (promptString == null || hostname == null || ipaddr == null) {
            authentError = false;
        }
        else {
            authentError = true;
        }

        // Example: the first call raises the count to 1 and gets the credentials. A second call
        // raises it to 2 and counts as a failed login.
        mCount += 1;
        
        PasswordAuthentication authentication;
        if (mCount > 1) {
        	
        	// A null target means the task was cancelled, so no message is sent.
        	if (mMsg != null && mMsg.getTarget() != null) {
        		Utils.writeMsgD("Gmail failed as password chagned");
        		mMsg.sendToTarget();
        	}
        	authentication =  null;
        } else {
            authentication = new PasswordAuthentication(name, passwd.toCharArray());
        }
        return (authentication);
    }
    
    public void setAuthentError(boolean authentError) {
    	this.authentError = authentError;
    }

    public boolean isAuthentError() {
    	return authentError;
    }
}
