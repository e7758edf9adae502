package com.lannelio.zenano;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

/**
 * Robolectric's application for the tests and the start: the app itself, with the permissions of
 * its manifest granted first, as Android grants them when it installs an app that targets SDK 22.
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
		super.onCreate();
	}
}
