/*
 * Opens an RFCOMM socket to one address on a fresh thread, optionally checks the first reply to an
 * info frame, then turns each incoming frame into a listener call, posted to a handler when one is
 * set. connect starts the reader, and runSpp owns the loop and closes the socket whenever it ends.
 * disconnect and setVibrate work from other threads through the volatile socket field. write is
 * synchronized so a vibrate frame and the info frame never interleave their bytes.
 */
package com.ixbevo.controller.core;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * The serial (SPP) link to one Bluetooth gamepad, read on its own thread.
 *
 * Both ways the link carries frames of 4 bytes: 0xA5, a command, two argument bytes; frames that
 * don't start with 0xA5 are skipped. Commands: 1 info (the host sends [A5 01 00 00], a Papa
 * gamepad answers with command 1); 2 vibrate, host to pad (left, right intensity); 3 key, pad to
 * host (key code, action 0 down or 1 up); 4 left stick and 5 right stick, pad to host (x, y as
 * signed bytes, -127..127 for -1..1).
 */
public class PaBluetoothSpp {

	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final int HEAD = 0xA5;
	private static final int CMD_INFO = 1;
	private static final int CMD_VIBRATE = 2;
	private static final int CMD_KEY = 3;
	private static final int CMD_LEFT_STICK = 4;
	private static final int CMD_RIGHT_STICK = 5;

	private Context mContext;
	private String mAddress;
	private String mName;
	private ControllerListener mControllerListener;
	private Handler mHandler;
	/**
	 * Read once at the start of each runSpp, so set it before connect.
	 */
	private boolean spp4CheckInfo = false;
	/**
	 * Set true only after the first frame answers an info check; it stays false when no check
	 * runs.
	 */
	private volatile boolean isValidated = false;
	private volatile boolean isPapaGamepad = false;
	private volatile BluetoothSocket mSocket;
	private Thread mSppThread;

	public PaBluetoothSpp(Context ctx, String address, String name) {
		mContext = ctx;
		mAddress = address;
		mName = name;
	}

	public void setControllerListener(ControllerListener listener) {
		mControllerListener = listener;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void setSpp4CheckInfo(boolean value) {
		spp4CheckInfo = value;
	}

	public String getAddress() {
		return mAddress;
	}

	public boolean isValidated() {
		return isValidated;
	}

	public boolean isPapaGamepad() {
		return isPapaGamepad;
	}

	public synchronized void connect() {
		// At most one reader runs; a finished thread is replaced on the next call.
		if (mSppThread != null && mSppThread.isAlive())
			return;
		mSppThread = new Thread() {
			@Override
			public void run() {
				runSpp();
			}
		};
		mSppThread.start();
	}

	public void disconnect() {
		BluetoothSocket socket = mSocket;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized void stopSppService() {
		// Only sets the interrupt flag; runSpp ends when the stream ends or a read throws, as
		// happens after disconnect closes the socket.
		if (mSppThread != null)
			mSppThread.interrupt();
	}

	/**
	 * Sent only while connected; otherwise nothing is written.
	 */
	public void setVibrate(int intensityL, int intensityR) {
		BluetoothSocket socket = mSocket;
		if (socket != null && socket.isConnected()) {
			try {
				write(socket, CMD_VIBRATE, intensityL, intensityR);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void runSpp() {
		try {
			mSocket = mContext.getSystemService(BluetoothManager.class)
					.getAdapter().getRemoteDevice(mAddress)
					.createRfcommSocketToServiceRecord(SPP_UUID);
			mSocket.connect();
			// With the check on, the first frame is consumed as the answer and never reaches the
			// listener; any command other than info there marks the pad as not a Papa gamepad and
			// ends the link.
			boolean checking = spp4CheckInfo;
			if (checking)
				write(mSocket, CMD_INFO, 0, 0);
			InputStream in = mSocket.getInputStream();
			byte[] frame = new byte[4];
			while (readFrame(in, frame)) {
				if (checking) {
					checking = false;
					isPapaGamepad = frame[1] == CMD_INFO;
					isValidated = true;
					if (!isPapaGamepad)
						break;
				} else {
					onFrame(frame[1], frame[2], frame[3]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on every exit, including after exceptions, so the loop always ends with the
		// socket closed.
		disconnect();
	}

	private boolean readFrame(InputStream in, byte[] frame) throws IOException {
		int b;
		// read returns 0..255 or -1, so 0xA5 matches the int 165; stray bytes such as a lone 0x00
		// are dropped until a head appears.
		while ((b = in.read()) != HEAD) {
			if (b < 0)
				return false;
		}
		for (int i = 1; i < frame.length; i++) {
			// End of stream in the middle of a frame returns false, and the partial frame is
			// discarded.
			if ((b = in.read()) < 0)
				return false;
			frame[i] = (byte) b;
		}
		return true;
	}

	private void onFrame(final int cmd, final int arg1, final int arg2) {
		// Captured once so that a listener change between post and run does not redirect this
		// frame; with no handler, the call runs on the reader thread.
		final ControllerListener listener = mControllerListener;
		if (listener == null)
			return;
		Runnable call = new Runnable() {
			@Override
			public void run() {
				callListener(listener, cmd, arg1, arg2);
			}
		};
		if (mHandler != null) {
			mHandler.post(call);
		} else {
			call.run();
		}
	}

	private void callListener(ControllerListener listener, int cmd, int arg1,
			int arg2) {
		long time = System.currentTimeMillis();
		// Masking turns the signed byte back into 0..255, so 0xC8 gives key code 200 instead of
		// -56.
		int keyCode = arg1 & 0xFF;
		// Bytes are signed, so 127 gives 1.0, -127 gives -1.0 and 64 gives about 0.504.
		float x = arg1 / 127F;
		float y = arg2 / 127F;
		// An action byte of 0 is down and any other value is treated as up; unknown commands call
		// nothing.
		if (cmd == CMD_KEY && arg2 == 0) {
			listener.onKeyDown(keyCode, new PadKeyEvent(time, -1, mName, keyCode, 0, 1F));
		} else if (cmd == CMD_KEY) {
			listener.onKeyUp(keyCode, new PadKeyEvent(time, -1, mName, keyCode, 1, 0F));
		} else if (cmd == CMD_LEFT_STICK) {
			listener.onLeftStick(x, y, new PadMotionEvent(time, -1, mName, 200, x, y));
		} else if (cmd == CMD_RIGHT_STICK) {
			listener.onRightStick(x, y, new PadMotionEvent(time, -1, mName, 201, x, y));
		}
	}

	private synchronized void write(BluetoothSocket socket, int cmd, int arg1,
			int arg2) throws IOException {
		// Each argument keeps only its low byte, so intensity 200 goes out as 0xC8.
		socket.getOutputStream().write(
				new byte[] { (byte) HEAD, (byte) cmd, (byte) arg1, (byte) arg2 });
	}
}
