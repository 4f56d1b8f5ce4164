/*
 * Shows two lists: the bonded phones, and the phones that a scan turns up. Each line holds a name
 * and an address, split by a newline. The scan button clears the found list and starts discovery.
 * The receiver, registered in onCreate and unregistered in onDestroy, adds each phone found. When
 * discovery ends, it restores the title and puts a placeholder into an empty list. A click on
 * either list cancels discovery and finishes, with the line's address as the result.
 */
package com.beldalor.grannysmithsbabymonitor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/*
 * This activity supports the activity_device_list Intent
 *
 * Lists the paired phones and, after a scan, the phones found. Picking one returns its address
 * under EXTRA_DEVICE_ADDRESS; backing out returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		setTitle(R.string.select_device);
		// Backing out leaves this result for the model.
		setResult(Activity.RESULT_CANCELED);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			// Name and address are joined by "\n", which mDeviceClickListener splits again to get
			// the address back.
			pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
		}
		// The placeholder line has no "\n", so a click on it is ignored.
		if (pairedDevicesArrayAdapter.isEmpty()) {
			pairedDevicesArrayAdapter.add(getString(R.string.none_paired));
		}
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		setUpList(R.id.paired_devices, pairedDevicesArrayAdapter);
		setUpList(R.id.new_devices, mNewDevicesArrayAdapter);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTitle(R.string.scanning);
				// Cleared first, so phones from an earlier scan, or its none_found line, are not
				// listed again.
				mNewDevicesArrayAdapter.clear();
				mBtAdapter.startDiscovery();
			}
		});

		// Only these two actions reach the receiver, so its else branch always means that
		// discovery finished.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);
	}

	private void setUpList(int id, ArrayAdapter<String> adapter) {
		ListView listView = (ListView) findViewById(id);
		listView.setAdapter(adapter);
		// Both lists share one listener, because every line in either list has the same form.
		listView.setOnItemClickListener(mDeviceClickListener);
	}

	@Override
	protected void onDestroy() {
		// Discovery belongs to the adapter, not to this activity, so it is cancelled here.
		// Unregistering keeps broadcasts from reaching a destroyed activity.
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	// Returns the address that ends the picked line; the none_paired and none_found lines hold none.
	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A line of a name, "\n" and an address splits into two parts, and part 1 is the
			// address. A placeholder gives a single part.
			String[] nameAndAddress = ((String) parent.getItemAtPosition(position)).split("\n");
			if (nameAndAddress.length < 2) {
				return;
			}
			// The scan is stopped before the address goes back, so the caller's connect does not
			// run during a scan.
			mBtAdapter.cancelDiscovery();
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, nameAndAddress[1]);
			// The result is set before finish(), so it goes back with the finished activity.
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	// Lists each phone that discovery finds, and restores the title when discovery ends.
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			} else {
				setTitle(R.string.select_device);
				// The placeholder is added only when the scan found nothing, so it never sits
				// among real entries.
				if (mNewDevicesArrayAdapter.isEmpty()) {
					mNewDevicesArrayAdapter.add(getString(R.string.none_found));
				}
			}
		}
	};
}
