/*
 * Keeps an ordered set of Bluetooth peripherals keyed by address and tells every registered
 * listener when one joins or leaves. startManager registers a receiver for ACL connect and
 * disconnect broadcasts, then seeds the set from the adapter's bonded devices. Both paths go
 * through addDevice, which filters by class and drops repeat addresses. stopManager unregisters
 * the receiver and empties the set without any removal callbacks, and both calls return early when
 * already in the wanted state.
 */
package com.ixbevo.controller.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches Bluetooth controllers: bonded devices and ACL connections whose major class is
 * PERIPHERAL, one per address, reported to each listener as they come and go.
 */
public class ControllerManager {

	public static class ControllerDevice {

		/**
		 * Holds the BluetoothDevice that addDevice passes in; callers cast it back.
		 */
		private Object mDevice;

		public ControllerDevice(Object device) {
			mDevice = device;
		}

		public Object getDevice() {
			return mDevice;
		}
	}

	public interface ControllerDeviceListener {

		void onControllerDeviceAdded(ControllerDevice device);

		void onControllerDeviceRemoved(ControllerDevice device);
	}

	private Context mContext;
	private List<ControllerDeviceListener> mListeners = new ArrayList<ControllerDeviceListener>();
	/**
	 * Insertion order is kept, so getControllerDevices lists devices in the order they were added.
	 */
	private Map<String, ControllerDevice> mDevices = new LinkedHashMap<String, ControllerDevice>();
	private boolean isStarted = false;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device == null)
				return;
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
				addDevice(device);
			} else {
				ControllerDevice removed = mDevices.remove(device.getAddress());
				if (removed != null) {
					for (ControllerDeviceListener l : mListeners) {
						l.onControllerDeviceRemoved(removed);
					}
				}
			}
		}
	};

	public ControllerManager(Context ctx) {
		mContext = ctx;
	}

	public void addListener(ControllerDeviceListener l) {
		mListeners.add(l);
	}

	public void startManager() {
		if (isStarted)
			return;
		isStarted = true;
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		mContext.registerReceiver(mReceiver, filter);
		BluetoothManager manager = mContext.getSystemService(BluetoothManager.class);
		BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
		// Bonded devices are read only while the adapter is on; with no BluetoothManager or
		// adapter, devices arrive only through broadcasts.
		if (adapter != null && adapter.isEnabled()) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				addDevice(device);
			}
		}
	}

	public void stopManager() {
		if (!isStarted)
			return;
		isStarted = false;
		mContext.unregisterReceiver(mReceiver);
		// No onControllerDeviceRemoved fires here; the set is simply emptied.
		mDevices.clear();
	}

	public int getControllerDeviceCount() {
		return mDevices.size();
	}

	public List<ControllerDevice> getControllerDevices() {
		// A copy, so changes to the returned list leave the set alone.
		return new ArrayList<ControllerDevice>(mDevices.values());
	}

	private void addDevice(BluetoothDevice device) {
		BluetoothClass cls = device.getBluetoothClass();
		// A device with no class or a major class other than PERIPHERAL is skipped, and an address
		// already held is skipped so listeners hear of it once.
		if (cls == null || cls.getMajorDeviceClass() != BluetoothClass.Device.Major.PERIPHERAL
				|| mDevices.containsKey(device.getAddress()))
			return;
		ControllerDevice controller = new ControllerDevice(device);
		mDevices.put(device.getAddress(), controller);
		for (ControllerDeviceListener l : mListeners) {
			l.onControllerDeviceAdded(controller);
		}
	}
}
