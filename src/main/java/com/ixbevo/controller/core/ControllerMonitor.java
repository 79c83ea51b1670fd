/*
 * Forwards Android key and joystick events to a ControllerListener as PadKeyEvent and
 * PadMotionEvent objects, and manages one PaBluetoothSpp per Bluetooth device address.
 * startMonitor sets isMonitoring and starts a ControllerManager, which is created on the first
 * call, and the ControllerManager then reports devices being added and removed. Added Bluetooth
 * devices get an SPP connection, reusing any map entry for the same address. Removals are posted
 * to a Handler that disconnects that entry but keeps it in the map. The listener, handler and
 * spp4CheckInfo flag are shared state that setListener and new connections copy into each
 * PaBluetoothSpp.
 */
package com.ixbevo.controller.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixbevo.controller.core.ControllerManager.ControllerDevice;
import com.ixbevo.controller.core.ControllerManager.ControllerDeviceListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControllerMonitor {

	private final String TAG = this.getClass().getSimpleName();
	private Context mContext;
	private ControllerListener mControllerListener;
	private Handler mHandler;
	private boolean isMonitoring = false;
	/**
	 * Both auto-connect paths return early when this is false, so no SPP connection is opened for
	 * new devices.
	 */
	private boolean autoStartSpp = true; // 自动连接手柄
	private boolean spp4CheckInfo = false;
	private static ControllerMonitor instance;
	/**
	 * Keyed by Bluetooth address. Entries are added on device arrival and never removed, so a
	 * device that reappears reuses its old PaBluetoothSpp through connect().
	 */
	private Map<String, PaBluetoothSpp> mPaBluetoothSpps;
	/**
	 * Used as the device id in every PadKeyEvent. It is -1 at start and is reset to -1 by
	 * removeListener.
	 */
	private int mControllerCount = -1;

	private ControllerManager mControllerManager = null;
	private ControllerManager.ControllerDeviceListener mControllerDeviceListener = null;
	private Handler mControllerManagerHandler = null;

	/**
	 * Message codes for mControllerManagerHandler: 1 and 2 start or stop one device's SPP link,
	 * and 3 and 4 relay device changes to mControllerDeviceListener.
	 */
	private final int START_PA_SPP = 1;
	private final int STOP_PA_SPP = 2;

	private final int ON_CONTROLLER_DEVICE_ADDED = 3;
	private final int ON_CONTROLLER_DEVICE_REMOVED = 4;

	public ControllerMonitor(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Lazy singleton: the context from the first call is kept, and later contexts are ignored. The
	 * constructor is public, so separate instances can still be made.
	 */
	public static ControllerMonitor getInstance(Context ctx) {
		if (instance == null)
			instance = new ControllerMonitor(ctx);
		return instance;
	}

	/**
	 * Existing SPP entries get the new listener and handler here, while entries created later copy
	 * the current fields when they are built.
	 */
	public void setListener(ControllerListener listener, Handler handler) {
		mControllerListener = listener;
		mHandler = handler;
		if (mPaBluetoothSpps != null)
			for (PaBluetoothSpp paSpp : mPaBluetoothSpps.values()) {
				paSpp.setControllerListener(listener);
				paSpp.setHandler(handler);
			}
	}

	public void removeListener() {
		setListener(null, null);
		mControllerCount = -1;
	}

	public void setSpp4CheckInfo(boolean value) {
		spp4CheckInfo = value;
	}

	public void startMonitor() {
		isMonitoring = true;
		startControllerManager();
	}

	public void stopMonitor() {
		isMonitoring = false;
		stopControllerManager();
	}

	/**
	 * Builds the event with action 0 and value 1 for ACTION_DOWN, and action 1 and value 0 for any
	 * other action, then routes it to onKeyDown or onKeyUp. It reports the event as handled even
	 * when no listener is set.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		final boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
		PadKeyEvent keyEvent = null;
		long time = System.currentTimeMillis();
		int devId = mControllerCount;
		String name = event.getDevice().getName();
		int keyCode = event.getKeyCode();
		int action = 0;
		if (down) {
			action = 0;
		} else {
			action = 1;
		}
		float value = 0F;
		if (down) {
			value = 1F;
		} else {
			value = 0F;
		}
		keyEvent = new PadKeyEvent(time, devId, name, keyCode, action,
				value);
		if (mControllerListener != null) {
			if (down) {
				mControllerListener.onKeyDown(keyCode, keyEvent);
			} else {
				mControllerListener.onKeyUp(keyCode, keyEvent);
			}
		}
		return handled;
	}

	@TargetApi(12)
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		boolean handled = false;
		PadMotionEvent leftStickEvent, rightStickEvent;
		int devId = ev.getDeviceId();
		if (ev != null && ev.getDevice() != null) {
			String name = ev.getDevice().getName();
			float l_x = ev.getAxisValue(MotionEvent.AXIS_X);// 0;
			float l_y = ev.getAxisValue(MotionEvent.AXIS_Y);// 1;
			float r_x = ev.getAxisValue(MotionEvent.AXIS_Z);// 11
			float r_y = ev.getAxisValue(MotionEvent.AXIS_RZ);// 14

			// Only move actions are forwarded. The left stick uses AXIS_X/AXIS_Y with code 200,
			// and the right stick uses AXIS_Z/AXIS_RZ with code 201.
			if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {

				if (mControllerListener != null) {
					// 200 = left stick, 201 = right stick
					leftStickEvent = getMotionEvent(devId, name,
							200, l_x, l_y);
					mControllerListener.onLeftStick(l_x, l_y, leftStickEvent);
					rightStickEvent = getMotionEvent(devId, name,
							201, r_x, r_y);
					mControllerListener.onRightStick(r_x, r_y, rightStickEvent);
				}

				final float LTrigger = ev.getAxisValue(MotionEvent.AXIS_LTRIGGER);
				final float RTrigger = ev.getAxisValue(MotionEvent.AXIS_RTRIGGER);
				// The event counts as handled only when the hat is centred. A hat press returns
				// false so the system can still deliver it as a D-pad event.
				if (getJoystickDpadCode(ev) != 0) {

				} else {
					handled = true;
				}

			}
		}
		return handled;
	}

	/**
	 * Returns null instead of throwing if building the event fails, so listeners may receive a
	 * null event object.
	 */
	private PadMotionEvent getMotionEvent(int devId, String name, int keyCode,
			float x, float y) {
		PadMotionEvent ret = null;
		try {
			long time = System.currentTimeMillis();
			ret = new PadMotionEvent(time, devId, name, keyCode, x, y);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	@TargetApi(12)
	int getJoystickDpadCode(MotionEvent joyevent) {
		int bitmask = 0;
		float LeftRight = joyevent.getAxisValue(MotionEvent.AXIS_HAT_X);
		float UpDown = joyevent.getAxisValue(MotionEvent.AXIS_HAT_Y);
		if (LeftRight == -1.0f)
			bitmask |= KeyEvent.KEYCODE_DPAD_LEFT;
		else if (LeftRight == 1.0f)
			bitmask |= KeyEvent.KEYCODE_DPAD_RIGHT;
		if (UpDown == -1.0f)
			bitmask |= KeyEvent.KEYCODE_DPAD_UP;
		else if (UpDown == 1.0f)
			bitmask |= KeyEvent.KEYCODE_DPAD_DOWN;

		return bitmask;
	}

	private void startControllerManager() {
		// Does nothing beyond creating the map if mContext is null.
		if (mPaBluetoothSpps == null)
			mPaBluetoothSpps = new HashMap<String, PaBluetoothSpp>();

		if (mContext != null) {
			// The manager, its handler and its device listener are built only once. Later start
			// calls just restart the manager and reconnect the known SPP entries.
			if (mControllerManager == null) {
				mControllerManager = new ControllerManager(mContext);
				// The no-argument Handler constructor binds to the looper of the thread that calls
				// startMonitor, so relayed callbacks and SPP stops run on that thread.
				mControllerManagerHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						switch (msg.what) {
						case START_PA_SPP:
							if (msg.obj != null) {
								ControllerDevice device = (ControllerDevice) msg.obj;
								autoStartSpp(device);
							}
							break;
						case STOP_PA_SPP:
							if (msg.obj != null) {
								ControllerDevice device = (ControllerDevice) msg.obj;
								autoStopSpp(device);
							}
							break;
						case ON_CONTROLLER_DEVICE_ADDED:
							if (mControllerDeviceListener != null) {
								mControllerDeviceListener
										.onControllerDeviceAdded((ControllerDevice) msg.obj);
							}
							break;
						case ON_CONTROLLER_DEVICE_REMOVED:
							if (mControllerDeviceListener != null) {
								mControllerDeviceListener
										.onControllerDeviceRemoved((ControllerDevice) msg.obj);
							}
							break;

						default:
							break;
						}
					}

					// Handles START_PA_SPP messages: it reconnects a known address, or creates an
					// entry that receives only the controller listener before it connects.
					void autoStartSpp(ControllerDevice device) {
						if (autoStartSpp && isMonitoring && device != null
								&& device.getDevice() != null) {
							Object obj = device.getDevice();
							if (obj instanceof BluetoothDevice) {
								String address = ((BluetoothDevice) obj)
										.getAddress();
								String name = ((BluetoothDevice) obj).getName();
								if (mPaBluetoothSpps
										.containsKey(address)) {
									PaBluetoothSpp paSpp = mPaBluetoothSpps
											.get(address);
									paSpp.connect();
								} else {
									PaBluetoothSpp paSpp = new PaBluetoothSpp(
											mContext, address, name);
									paSpp
											.setControllerListener(mControllerListener);
									mPaBluetoothSpps
											.put(address,
													paSpp);
									startPaSpp(paSpp);
								}
							}
						}
					}

					// Disconnects and stops the service for a known address. The map entry is kept
					// so a later add can call connect() on it again.
					void autoStopSpp(ControllerDevice device) {
						if (device != null && device.getDevice() != null) {
							Object obj = device.getDevice();
							if (obj instanceof BluetoothDevice) {
								String address = ((BluetoothDevice) obj)
										.getAddress();
								if (mPaBluetoothSpps
										.containsKey(address)) {
									PaBluetoothSpp paSpp = mPaBluetoothSpps
											.get(address);
									stopPaSpp(paSpp);
								}
							}
						}
					}
				};
				ControllerDeviceListener l = new ControllerDeviceListener() {
					@Override
					public void onControllerDeviceAdded(ControllerDevice device) {
						if (mControllerManagerHandler != null) {
							mControllerManagerHandler.obtainMessage(
									ON_CONTROLLER_DEVICE_ADDED, -1, -1, device)
									.sendToTarget();
						}
						autoStartSpp(device);
					}

					@Override
					public void onControllerDeviceRemoved(
							ControllerDevice device) {
						if (mControllerManagerHandler != null) {
							mControllerManagerHandler.obtainMessage(
									ON_CONTROLLER_DEVICE_REMOVED, -1, -1,
									device).sendToTarget();
							// The SPP stop goes through the Handler, so it runs after the queued
							// removal notification.
							mControllerManagerHandler.obtainMessage(STOP_PA_SPP, device).sendToTarget();
						}
					}

					// Unlike the handler's version, a new entry here also gets mHandler and
					// spp4CheckInfo before connecting. Nothing connects unless monitoring is on
					// and auto-start is enabled.
					void autoStartSpp(ControllerDevice device) {
						if (autoStartSpp && isMonitoring && device != null
								&& device.getDevice() != null) {
							Object obj = device.getDevice();
							if (obj instanceof BluetoothDevice) {
								String address = ((BluetoothDevice) obj)
										.getAddress();
								String name = ((BluetoothDevice) obj).getName();
									if (mPaBluetoothSpps
											.containsKey(address)) {
										PaBluetoothSpp paSpp = mPaBluetoothSpps
												.get(address);
										paSpp.connect();
									} else {
										PaBluetoothSpp paSpp = new PaBluetoothSpp(
												mContext, address, name);
										paSpp
												.setControllerListener(mControllerListener);
										paSpp.setHandler(mHandler);
										paSpp.setSpp4CheckInfo(spp4CheckInfo);
										mPaBluetoothSpps.put(
												address, paSpp);
										startPaSpp(paSpp);
									}
							}
						}
					}

				};
				mControllerManager.addListener(l);
			}
			// Called on every start, after the first-time setup above. The manager starts before
			// the stored SPP entries reconnect.
			mControllerManager.startManager();

			startPaSpp();
		}

	}

	private void stopControllerManager() {
		if (mControllerManager != null)
			mControllerManager.stopManager();

		stopPaSpp();
	}

	public int getControllerDeviceCount() {
		return mControllerManager != null ? mControllerManager
				.getControllerDeviceCount() : 0;
	}

	public List<ControllerDevice> getControllerDevices() {
		// Returns null, not an empty list, before the first startMonitor.
		return mControllerManager != null ? mControllerManager
				.getControllerDevices() : null;
	}

	public void setControllerDeviceListener(ControllerDeviceListener l) {
		mControllerDeviceListener = l;
	}

	/**
	 * Reconnects entries that are not validated yet, and validated entries only when
	 * isPapaGamepad() is true. Validated entries that fail that check are left disconnected.
	 */
	private void startPaSpp() {
		if (mPaBluetoothSpps != null) {
			for (PaBluetoothSpp paSpp : mPaBluetoothSpps.values()) {
				if (!paSpp.isValidated()) {
					startPaSpp(paSpp);
				} else if (paSpp.isPapaGamepad()) { // 查询后开启服务
					startPaSpp(paSpp);
				}
			}
		}
	}

	private void stopPaSpp() {
		if (mPaBluetoothSpps != null) {
			for (PaBluetoothSpp paSpp : mPaBluetoothSpps.values()) {
				stopPaSpp(paSpp);
			}
		}
	}

	/**
	 * Applies the same left and right intensities to every known entry, whether connected or not.
	 */
	public void setVibrate(int intensityL, int intensityR) {
		if (mPaBluetoothSpps == null)
			return;
		for (PaBluetoothSpp paSpp : mPaBluetoothSpps.values()) {
			setVibrate(paSpp.getAddress(), intensityL, intensityR);
		}
	}

	/**
	 * Connection errors are printed and swallowed, so one failing device does not stop the loops
	 * in startPaSpp or autoStartSpp.
	 */
	private void startPaSpp(PaBluetoothSpp paSpp) {
		if (paSpp != null) {
			try {
				paSpp.connect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void stopPaSpp(PaBluetoothSpp paSpp) {
		if (paSpp != null) {
			try {
				// Disconnects before stopping the SPP service. An exception from disconnect skips
				// stopSppService for that entry.
				paSpp.disconnect();
				paSpp.stopSppService();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void setVibrate(String address, int intensityL, int intensityR) {
		// Only called after the null check in the public setVibrate, so the map exists here.
		if (mPaBluetoothSpps.containsKey(address)) {
			PaBluetoothSpp paSpp = mPaBluetoothSpps.get(address);
			paSpp.setVibrate(intensityL, intensityR);
		}
	}

}
