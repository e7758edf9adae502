/*
 * An Android Application subclass: on creation it installs a crash handler, builds and loads five
 * configuration objects into a list, starts the Bluetooth SMS service and requests the headset,
 * A2DP and health profile proxies from the default Bluetooth adapter. The proxies arrive later
 * through a listener and are kept in static fields, which getConnectedDevices reads. ConfIntf is
 * the shared base of the configurations, and each getter returns null until loadConfs has run. The
 * set of connected device addresses holds at most one address.
 */
package com.lannelio.zenano;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.common.utils.CrashHandler;
import com.common.utils.Utils;
import com.lannelio.zenano.account.AccountConf;
import com.lannelio.zenano.bluetooth.BluetoothConf;
import com.lannelio.zenano.gmail.CalendarConf;
import com.lannelio.zenano.gmail.GmailConf;
import com.lannelio.zenano.sms.BtSmsService;
import com.lannelio.zenano.sms.SmsConf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationApplication extends Application {
    public static final String DEBUG_TAG = "WIME";
    public static final int BT_MSG_TIME = 1;
    public static final int BT_MSG_SMS = 2;
    public static final int BT_MSG_WEATHER = 3;
    public static final int BT_MSG_MAIL = 4;
    public static final int BT_MSG_GMAIL = 5;
    public static final int BT_MSG_CALENDAR = 6;
    public static final int BT_MSG_FACEBOOK = 7;
    public static final int BT_MSG_TWITTER = 8;
    public static final int BT_MSG_SMSRET = 9;
    public static final int BT_MSG_HEIGHT = 10;
    public static final int BT_MSG_GMAIL_UNREAD = 11;

    /**
     * Static and shared by the whole process; the listener sets it when the profile proxy connects
     * and clears it on disconnect, so it is null until then.
     */
    public static BluetoothHeadset mBtHeadset;
    public static BluetoothA2dp mBtA2dp;
    public static BluetoothHealth mBtHealth;

    private SmsConf mSmsConf;
    private CalendarConf mCalendarConf;
    private BluetoothConf mBtConf;
    private AccountConf mAccountConf;
    private GmailConf mGmailConf;
    private List<ConfIntf> mConfs;
    /**
     * Because addConnectedBluetoothDevices clears the set before adding, it never holds more than
     * one address.
     */
    private Set<String> mConnectedBlueToothDevices = new HashSet<String>();

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.setMsgContext(this);

        // Init crash handler
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);

        // Init configurations
        mConfs = new ArrayList<ConfIntf>();
        // Must run before setMemo below, because mAccountConf is only assigned inside loadConfs;
        // reversing the order would dereference null.
        loadConfs();

        // Show username and connection uid
        crashHandler.setMemo(mAccountConf.getUserName() + ", " + mAccountConf.getUid());

        Intent btSmsSvc = new Intent(this, BtSmsService.class);
        startService(btSmsSvc);

        // getProfileProxy returns at once and the proxy is delivered later to onServiceConnected,
        // so the static proxy fields may still be null right after onCreate. A new listener is
        // used per call, but all of them write the same static fields.
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, new BtProfileListener(),
                BluetoothProfile.HEADSET);
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, new BtProfileListener(),
                BluetoothProfile.A2DP);
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, new BtProfileListener(),
                BluetoothProfile.HEALTH);
    }

    private class BtProfileListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Each proxy is stored under its profile constant; any other profile value is ignored.
            if (BluetoothProfile.HEADSET == profile) {
                mBtHeadset = (BluetoothHeadset) proxy;
            } else if (BluetoothProfile.A2DP == profile) {
                mBtA2dp = (BluetoothA2dp) proxy;
            } else if (BluetoothProfile.HEALTH == profile) {
                mBtHealth = (BluetoothHealth) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            // Clearing the field makes getConnectedDevices skip that profile until it reconnects.
            if (BluetoothProfile.HEADSET == profile) {
                mBtHeadset = null;
            } else if (BluetoothProfile.A2DP == profile) {
                mBtA2dp = null;
            } else if (BluetoothProfile.HEALTH == profile) {
                mBtHealth = null;
            }
        }
    }

    /**
     * Load configurations
     */
    private void loadConfs() {
        // The order of these blocks fixes the order of mConfs as returned by getConfs. The boolean
        // results of load are not checked.
        mSmsConf = new SmsConf(this);
        mSmsConf.load(this);
        mConfs.add(mSmsConf);

        mGmailConf = new GmailConf(this);
        mGmailConf.load(this);
        mConfs.add(mGmailConf);

        mCalendarConf = new CalendarConf(this);
        mCalendarConf.load(this);
        mConfs.add(mCalendarConf);

        mBtConf = new BluetoothConf(this);
        mBtConf.load(this);
        mConfs.add(mBtConf);

        mAccountConf = new AccountConf(this);
        mAccountConf.load(this);
        mConfs.add(mAccountConf);
    }

    public CalendarConf getCalenderConf() {
        return mCalendarConf;
    }

    public SmsConf getSmsConf() {
        return mSmsConf;
    }

    public AccountConf getAccountConf() {
        return mAccountConf;
    }

    public GmailConf getGmailConf() {
        return mGmailConf;
    }

    public BluetoothConf getBluetoothConf() {
        return mBtConf;
    }

    /**
     * Returns the same list instance held here, so changes made by a caller affect this
     * application's list.
     */
    public List<ConfIntf> getConfs() {
        return mConfs;
    }

    /**
     * Bluetooth
     */
    public final Set<String> getConnectedBluetoothDevices() {
        return mConnectedBlueToothDevices;
    }

    public void addConnectedBluetoothDevices(String addr) {
        // Clearing first keeps only the newest address: adding "A" and then "B" leaves just "B".
        removeBluetoothDevices();
        mConnectedBlueToothDevices.add(addr);
    }

    public void removeBluetoothDevices() {
        mConnectedBlueToothDevices.clear();
    }

    public  List<BluetoothDevice> getConnectedDevices(){
        // Gathering into a HashSet means a device connected on two profiles, such as headset and
        // A2DP, appears only once. If no proxy is connected, the result is an empty list.
        Set <BluetoothDevice>ret= new HashSet<BluetoothDevice>();
        if(mBtHeadset != null){
          ret.addAll(mBtHeadset.getConnectedDevices());
          }
        if(mBtHealth != null){
            ret.addAll(mBtHealth.getConnectedDevices());
        }
        if(mBtA2dp != null){
            ret.addAll(mBtA2dp.getConnectedDevices());
        }
        return new ArrayList<BluetoothDevice>(ret);
    }

    /**
     * Configuration.
     */
    public static abstract class ConfIntf {
        final protected String STATUS = "STATUS";
        /**
         * Defaults to true, so every configuration counts as on until setStatus turns it off.
         */
        protected boolean mStatus = true;

        /**
         * @param ctx The context for load the conf.
         */
        abstract public boolean load(Context ctx);

        /**
         * @param ctx The context for save the conf.
         */
        abstract public boolean save(Context ctx);

        abstract public String getName();

        abstract public int getIcon();

        abstract public String getSummary();

        abstract public void startActivity(Context ctx);

        public void setStatus(boolean status) {
            mStatus = status;
        }

        public boolean isStatusOn() {
            return mStatus;
        }

        /**
         * The base version returns true; subclasses can override it, and needOnOff below, to
         * report otherwise.
         */
        public boolean hasConf() {
            return true;
        }

        public boolean needOnOff() {
            return true;
        }
    }
}
