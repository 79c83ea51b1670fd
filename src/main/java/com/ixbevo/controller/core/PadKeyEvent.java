/*
 * Immutable record of one key press or release, handed to onKeyDown and onKeyUp; the SPP link
 * fills it with dev id -1, its stored name and the masked key code.
 */
package com.ixbevo.controller.core;

/**
 * A gamepad key: action 0 is down, 1 is up; value is 1 when down, else 0.
 */
public class PadKeyEvent {

	private long mTime;
	private int mDevId;
	private String mName;
	private int mKeyCode;
	private int mAction;
	private float mValue;

	public PadKeyEvent(long time, int devId, String name, int keyCode,
			int action, float value) {
		mTime = time;
		mDevId = devId;
		mName = name;
		mKeyCode = keyCode;
		mAction = action;
		mValue = value;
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

	public int getAction() {
		return mAction;
	}

	public float getValue() {
		return mValue;
	}
}
