/*
 * Robolectric tests that drive the ControllerMonitor facade and PaBluetoothSpp with shadowed key,
 * motion and Bluetooth objects, recording each listener call as a string. The main-looper handler
 * set in setUp lets the tests check which thread a callback ran on. Helpers broadcast ACL intents,
 * feed bytes into shadow sockets, and poll with short sleeps while idling the main looper so that
 * posted callbacks run.
 */
package com.ixbevo.controller.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixbevo.controller.core.ControllerManager.ControllerDevice;
import com.ixbevo.controller.core.ControllerManager.ControllerDeviceListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowInputDevice;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ControllerMonitorTest {

	private Context mContext;
	private ControllerMonitor mMonitor;
	/**
	 * Synchronized because SPP callbacks can arrive from the reader thread while the test thread
	 * reads the list.
	 */
	private final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());
	private final ControllerListener mListener = new ControllerListener() {
		@Override
		public void onKeyDown(int keyCode, PadKeyEvent e) {
			record("down " + keyCode + " " + e.getName() + " " + e.getAction() + " " + e.getValue());
		}

		@Override
		public void onKeyUp(int keyCode, PadKeyEvent e) {
			record("up " + keyCode + " " + e.getName() + " " + e.getAction() + " " + e.getValue());
		}

		@Override
		public void onLeftStick(float x, float y, PadMotionEvent e) {
			record("left " + x + " " + y + " " + e.getKeyCode() + " " + e.getDevId() + " " + e.getName());
		}

		@Override
		public void onRightStick(float x, float y, PadMotionEvent e) {
			record("right " + x + " " + y + " " + e.getKeyCode() + " " + e.getDevId() + " " + e.getName());
		}
	};

	private void record(String call) {
		// Calls made anywhere but on the main looper are tagged, so an assertion can tell a
		// handler-posted callback from one run on the reader thread.
		mCalls.add(Looper.getMainLooper().isCurrentThread() ? call : "off the handler: " + call);
	}

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		mMonitor = new ControllerMonitor(mContext);
		mMonitor.setListener(mListener, new Handler(Looper.getMainLooper()));
	}

	@Test
	public void keysReachTheListenerUntilItIsRemoved() {
		assertTrue(mMonitor.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN)));
		assertTrue(mMonitor.dispatchKeyEvent(key(KeyEvent.ACTION_UP)));
		// After removal, dispatch still reports the key as handled, but nothing is recorded.
		mMonitor.removeListener();
		assertTrue(mMonitor.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN)));
		assertEquals(List.of("down 96 Pad 0 1.0", "up 96 Pad 1 0.0"), mCalls);
	}

	@Test
	public void sticksReachTheListenerOnlyForMovesAndHatLeavesThemUnhandled() {
		assertTrue(mMonitor.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_MOVE, 0f)));
		// AXIS_X and AXIS_Y go to the left stick with key code 200, AXIS_Z and AXIS_RZ go to the
		// right stick with 201, and the dev id 7 is the deviceId given to MotionEvent.obtain.
		assertEquals(List.of("left 0.5 -0.5 200 7 Pad", "right 0.25 -0.75 201 7 Pad"), mCalls);
		// With a hat value of -1 the event is expected to be unhandled; the list is cleared
		// afterwards so the next check covers only the hover event.
		assertFalse(mMonitor.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_MOVE, -1f)));
		mCalls.clear();
		assertFalse(mMonitor.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_HOVER_MOVE, 0f)));
		assertEquals(List.of(), mCalls);
	}

	@Test
	public void bluetoothGamepadsAreReportedAsTheyComeAndGo() {
		BluetoothDevice bonded = device("00:11:22:33:44:55", 0x0508);
		turnOnAdapter(bonded);
		mMonitor.setControllerDeviceListener(new ControllerDeviceListener() {
			@Override
			public void onControllerDeviceAdded(ControllerDevice d) {
				record("added " + ((BluetoothDevice) d.getDevice()).getAddress());
			}

			@Override
			public void onControllerDeviceRemoved(ControllerDevice d) {
				record("removed " + ((BluetoothDevice) d.getDevice()).getAddress());
			}
		});
		mMonitor.startMonitor();
		// Idles the main looper so anything posted during start runs before the count is checked.
		idle();
		assertEquals(1, mMonitor.getControllerDeviceCount());
		BluetoothDevice second = device("00:11:22:33:44:66", 0x0508);
		acl(BluetoothDevice.ACTION_ACL_CONNECTED, second);
		// Reconnecting the bonded address and connecting a device of class 0x0404 are both
		// expected to leave the count at 2.
		acl(BluetoothDevice.ACTION_ACL_CONNECTED, bonded);
		acl(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:11:22:33:44:77", 0x0404));
		assertEquals(2, mMonitor.getControllerDeviceCount());
		acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, bonded);
		assertEquals(second, mMonitor.getControllerDevices().get(0).getDevice());
		mMonitor.stopMonitor();
		// Stopping empties the set without a removal callback for the second device, as the final
		// list shows.
		assertEquals(0, mMonitor.getControllerDeviceCount());
		assertEquals(List.of("added 00:11:22:33:44:55", "added 00:11:22:33:44:66",
				"removed 00:11:22:33:44:55"), mCalls);
	}

	@Test
	public void sppLinkChecksInfoThenCarriesKeysSticksAndVibration() throws Exception {
		BluetoothDevice pad = device("00:11:22:33:44:55", 0x0508);
		turnOnAdapter(pad);
		// The test reads what the link writes, and feeds what it reads, through this socket's
		// shadow, so it expects this to be the socket the link connects.
		BluetoothSocket socket = pad.createRfcommSocketToServiceRecord(UUID.randomUUID());
		mMonitor.setSpp4CheckInfo(true);
		mMonitor.startMonitor();
		assertArrayEquals(bytes(0xA5, 1, 0, 0), read(shadowOf(socket).getOutputStreamSink()));
		// The first frame answers the info check and the lone 0x00 is skipped; then come key 96
		// down, key 96 up and a left stick at 127, -127.
		shadowOf(socket).getInputStreamFeeder().write(bytes(0xA5, 1, 0, 0, 0x00,
				0xA5, 3, 96, 0, 0xA5, 3, 96, 1, 0xA5, 4, 127, -127));
		waitForCalls(3);
		// SPP events carry dev id -1, and 127 and -127 map to 1.0 and -1.0.
		assertEquals(List.of("down 96 Pad 0 1.0", "up 96 Pad 1 0.0", "left 1.0 -1.0 200 -1 Pad"), mCalls);
		mMonitor.setVibrate(200, 100);
		assertArrayEquals(bytes(0xA5, 2, 0xC8, 0x64), read(shadowOf(socket).getOutputStreamSink()));
		// With no handler, the next callback runs on the reader thread and is recorded with the
		// off-handler tag.
		mMonitor.setListener(mListener, null);
		shadowOf(socket).getInputStreamFeeder().write(bytes(0xA5, 3, 97, 0));
		waitForCalls(4);
		assertEquals("off the handler: down 97 Pad 0 1.0", mCalls.get(3));
		// An ACL disconnect for the pad is expected to close its SPP socket.
		acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, pad);
		assertFalse(socket.isConnected());
	}

	@Test
	public void padThatAnswersInfoWithAnotherFrameIsDropped() throws Exception {
		BluetoothDevice pad = device("00:11:22:33:44:55", 0x0508);
		turnOnAdapter(pad);
		BluetoothSocket socket = pad.createRfcommSocketToServiceRecord(UUID.randomUUID());
		// Built directly without a handler, so any callback would run on the reader thread.
		PaBluetoothSpp spp = new PaBluetoothSpp(mContext, pad.getAddress(), "Pad");
		spp.setControllerListener(mListener);
		spp.setSpp4CheckInfo(true);
		spp.connect();
		read(shadowOf(socket).getOutputStreamSink());
		// A key frame where the info answer belongs fails the check, so the link closes and
		// neither key frame reaches the listener.
		shadowOf(socket).getInputStreamFeeder().write(bytes(0xA5, 3, 96, 0, 0xA5, 3, 97, 0));
		// Polls for up to about five seconds for the reader to close the socket.
		for (int i = 0; i < 500 && socket.isConnected(); i++)
			Thread.sleep(10);
		idle();
		assertTrue(spp.isValidated());
		assertFalse(spp.isPapaGamepad());
		assertFalse(socket.isConnected());
		assertEquals(List.of(), mCalls);
	}

	private KeyEvent key(int action) {
		KeyEvent event = new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BUTTON_A, 0);
		shadowOf(event).setDevice(ShadowInputDevice.makeInputDeviceNamed("Pad"));
		return event;
	}

	private MotionEvent motion(int action, float hatX) {
		MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
		coords.setAxisValue(MotionEvent.AXIS_Y, -0.5f);
		coords.setAxisValue(MotionEvent.AXIS_Z, 0.25f);
		coords.setAxisValue(MotionEvent.AXIS_RZ, -0.75f);
		coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
		MotionEvent event = MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] { props },
				new MotionEvent.PointerCoords[] { coords }, 0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
		shadowOf(event).setDevice(ShadowInputDevice.makeInputDeviceNamed("Pad"));
		return event;
	}

	static BluetoothDevice device(String address, int deviceClass) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		Parcel p = Parcel.obtain();
		// The class int goes through a parcel because the BluetoothClass is built here by its
		// CREATOR.
		p.writeInt(deviceClass);
		p.setDataPosition(0);
		shadowOf(device).setName("Pad");
		shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(p));
		return device;
	}

	private void turnOnAdapter(BluetoothDevice bonded) {
		BluetoothAdapter adapter = mContext.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(List.of(bonded)));
	}

	static void acl(String action, BluetoothDevice device) {
		// Broadcasts to the registered receiver, then idles the main looper so the receiver runs
		// before the caller asserts.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitForCalls(int count) throws InterruptedException {
		// Polls for up to about five seconds, idling each time so callbacks posted to the main
		// looper get recorded.
		for (int i = 0; i < 500 && mCalls.size() < count; i++) {
			Thread.sleep(10);
			idle();
		}
	}

	static byte[] read(InputStream sink) throws Exception {
		for (int i = 0; i < 500 && sink.available() < 4; i++)
			Thread.sleep(10);
		// Returns fewer than 4 bytes if they never arrive, so a missing frame fails the array
		// comparison instead of hanging.
		return sink.readNBytes(Math.min(4, sink.available()));
	}

	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}
}
