package com.ixbevo.controller.core;

/**
 * Receives the gamepad's keys and sticks; the app implements it and hands it to
 * ControllerMonitor.setListener.
 */
public interface ControllerListener {

	/**
	 * Pairs with onKeyUp; the event repeats keyCode and adds action and value.
	 */
	void onKeyDown(int keyCode, PadKeyEvent event);

	void onKeyUp(int keyCode, PadKeyEvent event);

	void onLeftStick(float x, float y, PadMotionEvent event);

	void onRightStick(float x, float y, PadMotionEvent event);
}
