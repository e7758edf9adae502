package com.lannelio.zenano;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

import standin.CalendarProvider;
import standin.SmsInboxProvider;
import standin.SmsService;

/**
 * Robolectric's application for the tests and the start: the app itself on a device that has
 * granted the permissions of its manifest (as Android does when it installs an app that targets
 * SDK 22), has Bluetooth on with headset and A2DP profiles, and has the SMS service and the SMS and
 * calendar providers (stand-ins from stubs/), with one old message in the inbox.
 */
public class TestNotificationApplication extends NotificationApplication {
	@Override
	public void onCreate() {
		try {
			shadowOf(this).grantPermissions(getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
		shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
		SmsService.install();
		Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		ContentValues sms = new ContentValues();
		sms.put("address", "+15550000");
		sms.put("body", "Already read before the app started");
		sms.put("date", System.currentTimeMillis() - 3600000);
		getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
		super.onCreate();
	}
}
