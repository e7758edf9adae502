/*
 * Checks BluetoothActivity against Bluetooth devices set up on Robolectric shadows. With no
 * connected device it raises an alert whose OK opens the system Bluetooth settings. In the second
 * test a watch and a speaker are registered on the app's headset and A2DP proxies, and the watch
 * is saved as the choice. The activity then lists both under a header and marks the saved one. A
 * tap on the other starts a service request, opens MainActivity, finishes and saves the new
 * address.
 */
package com.lannelio.zenano.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannelio.zenano.MainActivity;
import com.lannelio.zenano.NotificationApplication;
import com.lannelio.zenano.R;
import com.lannelio.zenano.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;

@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {

	static BluetoothDevice device(String addr, String name, int bond) {
		// The adapter hands out the device for the address; its name and bond state are then set
		// on the device's shadow.
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
		shadowOf(d).setName(name);
		shadowOf(d).setBondState(bond);
		return d;
	}

	@Test
	public void noConnectedDeviceAsksToTurnOnBluetooth() {
		BluetoothActivity a = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		assertEquals("No connected Bluetooth device. Turn on Bluetooth and connect the watch.", TestApp.alertText());
		TestApp.alert().findViewById(R.id.btnOK).performClick();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void listsConnectedDevicesAndSavesTheChoice() {
		NotificationApplication app = TestApp.login();
		BluetoothDevice watch = device("00:11:22:33:44:55", "Zenano Watch", BluetoothDevice.BOND_BONDED);
		BluetoothDevice speaker = device("66:55:44:33:22:11", "Speaker", BluetoothDevice.BOND_NONE);
		// The devices are added to the profile proxies held in static fields of
		// NotificationApplication.
		shadowOf(NotificationApplication.mBtHeadset).addConnectedDevice(watch);
		((ShadowBluetoothA2dp) Shadow.extract(NotificationApplication.mBtA2dp)).addDevice(watch, BluetoothProfile.STATE_CONNECTED);
		((ShadowBluetoothA2dp) Shadow.extract(NotificationApplication.mBtA2dp)).addDevice(speaker, BluetoothProfile.STATE_CONNECTED);
		app.getBluetoothConf().setBluetoothAddress(watch.getAddress(), watch.getName());
		BluetoothActivity a = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		ListView list = a.findViewById(R.id.listView);
		String rows = TestApp.texts(list);
		// Row 0 is the header; each device row shows its name and a status, with the bonded watch
		// shown as Paired.
		assertTrue(rows, rows.startsWith("[Connected devices, "));
		assertTrue(rows, rows.contains("Zenano Watch, Paired - not connected"));
		assertTrue(rows, rows.contains("Speaker, Not paired - not connected"));
		assertEquals(3, list.getChildCount());
		int speakerRow = -1;
		// Starts at 1 to skip the header; only the saved watch gets radio_on, and the loop records
		// the speaker's row.
		for (int i = 1; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			boolean isWatch = "Zenano Watch".equals(((TextView) row.findViewById(R.id.textViewTitle)).getText());
			ImageView radio = row.findViewById(R.id.imageViewRadio);
			assertEquals(isWatch ? R.drawable.radio_on : R.drawable.radio_off,
					shadowOf(radio.getDrawable()).getCreatedFromResId());
			speakerRow = isWatch ? speakerRow : i;
		}
		// Cleared so the next started service is the one the tap causes.
		shadowOf(app).clearStartedServices();
		TestApp.click(list, speakerRow);
		assertEquals(11, shadowOf(app).getNextStartedService().getIntExtra("request", -1));
		Intent main = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(a.isFinishing());
		BluetoothConf reloaded = new BluetoothConf(app);
		reloaded.load(app);
		assertEquals("66:55:44:33:22:11", reloaded.getBluetoothAddress());
		// Reloaded from storage: the address is the speaker's and the summary carries its name.
		assertEquals("Watch: Speaker", reloaded.getSummary());
	}
}
