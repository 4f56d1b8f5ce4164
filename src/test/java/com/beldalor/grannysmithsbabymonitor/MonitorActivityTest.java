/*
 * Drives MonitorActivity from the first screen through each side's setup. The baby side asks to
 * turn Bluetooth on, then to become discoverable, then listens and opens the waiting screen. The
 * parent side opens DeviceListActivity and, once a phone is picked, connects and opens the waiting
 * screen. Host answers every request and passes every result. Each way out ends in
 * assertReturnsToFirstScreen, which checks that the model is dropped and that nothing new starts.
 */
package com.beldalor.grannysmithsbabymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Radio.class)
public class MonitorActivityTest {
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Built per test instance, so each test starts from a new first screen.
	 */
	private final ChooseSideActivity chooser = Robolectric.setupActivity(ChooseSideActivity.class);

	@Test
	public void babySideTurnsBluetoothOnListensAndWaits() {
		// Off, so the app's first request must be to enable Bluetooth.
		shadowOf(adapter).setEnabled(false);
		// Cleared, so the later check proves that this test made the app listen.
		Host.Radio.listening = null;
		MonitorActivity monitor = choose(R.id.babyImageView);

		Host.answer(monitor, BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_OK);
		// For the discoverable request the result code is the granted time in seconds: here 60,
		// the same as the duration the app asked for.
		Intent discoverable = Host.answer(monitor, BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, 60);
		assertEquals(60, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		// Listening must begin only once discoverability is granted, before the waiting screen
		// opens.
		assertTrue(Host.Radio.listening != null);
		WaitingForConnectionActivity waiting = Host.open(monitor, WaitingForConnectionActivity.class);

		waiting.onBackPressed();
		// Backing out of the waiting screen must finish the monitor as well.
		Host.returnResult(monitor, waiting);
		assertReturnsToFirstScreen(monitor);
	}

	@Test
	public void decliningEitherRequestReturnsToFirstScreen() {
		shadowOf(adapter).setEnabled(false);
		MonitorActivity monitor = choose(R.id.babyImageView);
		Host.answer(monitor, BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_CANCELED);
		assertReturnsToFirstScreen(monitor);

		monitor = choose(R.id.minderImageAndNameLayout);
		Host.answer(monitor, BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_CANCELED);
		assertReturnsToFirstScreen(monitor);

		// With Bluetooth already on, the baby side skips the enable request, so the discoverable
		// request is the first to be answered.
		shadowOf(adapter).setEnabled(true);
		monitor = choose(R.id.babyImageView);
		Host.answer(monitor, BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, Activity.RESULT_CANCELED);
		assertReturnsToFirstScreen(monitor);
	}

	@Test
	public void parentSideListsPhonesAndConnectsToThePickedOne() throws IOException {
		shadowOf(adapter).setEnabled(true);
		// Two bonded phones give two rows and no none_paired placeholder.
		shadowOf(adapter).setBondedDevices(Set.of(phone("00:11:22:33:44:01", "Baby's phone"), phone("00:11:22:33:44:02", "Tablet")));
		MonitorActivity monitor = choose(R.id.minderImageAndNameLayout);
		DeviceListActivity list = Host.open(monitor, DeviceListActivity.class);
		assertEquals(2, ((ListView) list.findViewById(R.id.paired_devices)).getCount());

		list.findViewById(R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		assertEquals(list.getString(R.string.scanning), list.getTitle());
		BluetoothDevice found = phone("00:11:22:33:44:03", "Found phone");
		// These broadcasts reach the receiver only once the main looper is idled below.
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(list.getString(R.string.select_device), list.getTitle());
		ListView newDevices = (ListView) list.findViewById(R.id.new_devices);
		// One phone found, and no none_found line, because the list was not empty when discovery
		// finished.
		assertEquals(1, newDevices.getCount());

		// Kept so the test can wait below for the parent side's connect to reach this socket.
		BluetoothSocket link = found.createRfcommSocketToServiceRecord(UUID.randomUUID());
		// Row 0 is the found phone, the only row in this list.
		newDevices.performItemClick(null, 0, 0);
		assertTrue(!adapter.isDiscovering());
		Host.returnResult(monitor, list);
		Host.open(monitor, WaitingForConnectionActivity.class);
		// connect() runs on a thread of its own, so the test polls rather than checking once.
		Host.idleUntil(link::isConnected);
	}

	@Test
	public void backingOutOfTheDeviceListReturnsToFirstScreen() {
		shadowOf(adapter).setEnabled(true);
		MonitorActivity monitor = choose(R.id.minderImageAndNameLayout);
		DeviceListActivity list = Host.open(monitor, DeviceListActivity.class);
		// No phone is bonded in this test, so the paired list holds only the none_paired line.
		assertEquals(list.getString(R.string.none_paired), ((ListView) list.findViewById(R.id.paired_devices)).getItemAtPosition(0));

		list.onBackPressed();
		Host.returnResult(monitor, list);
		assertReturnsToFirstScreen(monitor);
	}

	private BluetoothDevice phone(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/**
	 * A click on the baby picture or on the minder layout picks a side; the chooser then starts
	 * MonitorActivity for a result.
	 */
	private MonitorActivity choose(int side) {
		chooser.findViewById(side).performClick();
		return Host.open(chooser, MonitorActivity.class);
	}

	private void assertReturnsToFirstScreen(MonitorActivity monitor) {
		// Cleared, so the final check sees only what the chooser starts after it gets the result.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Host.returnResult(chooser, monitor);
		// The first screen must be left with no model in the application and no activity started.
		assertNull(BabyMonitorApplication.getInstance().getModel());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
