/*
 * Runs the library end to end as an app would, under Robolectric, printing each callback. It wires
 * a key and stick listener on the main looper, plus a device listener, into the shared monitor,
 * then dispatches a USB pad's key and move events directly. Next it starts the monitor and
 * connects a Bluetooth pad by ACL broadcast. It feeds the pad's SPP socket an info answer, a key
 * frame and a stick frame, sends a vibration, and finally disconnects and stops.
 */
package com.ixbevo.controller.core;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixbevo.controller.core.ControllerManager.ControllerDevice;
import com.ixbevo.controller.core.ControllerManager.ControllerDeviceListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInputDevice;

import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/** The app's side of the library, under Robolectric: prints what reaches it. */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ControllerMonitor monitor = ControllerMonitor.getInstance(ctx);
		monitor.setListener(new ControllerListener() {
			@Override
			public void onKeyDown(int keyCode, PadKeyEvent e) {
				System.out.println("key down " + keyCode + " " + e.getName());
			}

			@Override
			public void onKeyUp(int keyCode, PadKeyEvent e) {
				System.out.println("key up " + keyCode + " " + e.getName());
			}

			@Override
			public void onLeftStick(float x, float y, PadMotionEvent e) {
				System.out.println("left stick " + x + ", " + y + " " + e.getName());
			}

			@Override
			public void onRightStick(float x, float y, PadMotionEvent e) {
				System.out.println("right stick " + x + ", " + y + " " + e.getName());
			}
		}, new Handler(Looper.getMainLooper()));
		monitor.setControllerDeviceListener(new ControllerDeviceListener() {
			@Override
			public void onControllerDeviceAdded(ControllerDevice d) {
				System.out.println("controller added: " + d.getDevice());
			}

			@Override
			public void onControllerDeviceRemoved(ControllerDevice d) {
				System.out.println("controller removed: " + d.getDevice());
			}
		});
		// Set before startMonitor so the link opened for the pad begins with an info request.
		monitor.setSpp4CheckInfo(true);

		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
		coords.setAxisValue(MotionEvent.AXIS_RZ, -1f);
		// Only AXIS_X at 0.5 and AXIS_RZ at -1 are set, so the left stick carries x and the right
		// stick carries y.
		MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
				new MotionEvent.PointerProperties[] { new MotionEvent.PointerProperties() },
				new MotionEvent.PointerCoords[] { coords }, 0, 0, 1f, 1f, 0, 0, 0, 0);
		InputDevice usb = ShadowInputDevice.makeInputDeviceNamed("USB Pad");
		shadowOf(down).setDevice(usb);
		shadowOf(up).setDevice(usb);
		shadowOf(move).setDevice(usb);
		monitor.dispatchKeyEvent(down);
		monitor.dispatchKeyEvent(up);
		monitor.dispatchGenericMotionEvent(move);

		// The adapter must be on for startMonitor's bonded scan; the pad itself enters through the
		// ACL broadcast below.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		monitor.startMonitor();
		System.out.println("started, controllers: " + monitor.getControllerDeviceCount());
		BluetoothDevice pad = ControllerMonitorTest.device("00:11:22:33:44:55", 0x0508);
		ControllerMonitorTest.acl(BluetoothDevice.ACTION_ACL_CONNECTED, pad);
		System.out.println("connected, controllers: " + monitor.getControllerDeviceCount());

		BluetoothSocket socket = pad.createRfcommSocketToServiceRecord(UUID.randomUUID());
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		// Arrays.toString prints signed bytes, so the info request shows as [-91, 1, 0, 0].
		System.out.println("pad read: " + Arrays.toString(ControllerMonitorTest.read(sink)));
		// The right-stick frame carries 64 and -127, which the link maps to about 0.504 and -1.0.
		shadowOf(socket).getInputStreamFeeder().write(ControllerMonitorTest.bytes(0xA5, 1, 0, 0, 0xA5, 3, 96, 0, 0xA5, 5, 64, -127));
		// Gives the reader thread time to consume the frames, then idles the main looper so the
		// posted callbacks print.
		Thread.sleep(1500);
		ControllerMonitorTest.idle();
		monitor.setVibrate(200, 100);
		// The vibrate frame prints as [-91, 2, -56, 100], since 0xA5 and 200 wrap to negative
		// bytes.
		System.out.println("pad read: " + Arrays.toString(ControllerMonitorTest.read(sink)));

		ControllerMonitorTest.acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, pad);
		System.out.println("disconnected, controllers: " + monitor.getControllerDeviceCount());
		// Stopping empties the device set, so the last count reads 0.
		monitor.stopMonitor();
		System.out.println("stopped, controllers: " + monitor.getControllerDeviceCount());
	}
}
