package com.ixbevo.controller.core;

/**
 * A gamepad stick: key code 200 is the left stick, 201 the right; x and y run from -1 to 1.
 */
public class PadMotionEvent {

	private long mTime;
	private int mDevId;
	private String mName;
	private int mKeyCode;
	private float mX;
	private float mY;

	/**
	 * keyCode is 200 for the left stick and 201 for the right. devId is -1 for frames from the
	 * serial link.
	 */
	public PadMotionEvent(long time, int devId, String name, int keyCode,
			float x, float y) {
		mTime = time;
		mDevId = devId;
		mName = name;
		mKeyCode = keyCode;
		mX = x;
		mY = y;
	}

	public long getTime() {
		return mTime;
	}

	public int getDevId() {
		return mDevId;
	}

	public String getName() {
		return mName;
	}

	public int getKeyCode() {
		return mKeyCode;
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}
}
