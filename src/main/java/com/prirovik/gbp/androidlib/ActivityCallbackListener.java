package com.prirovik.gbp.androidlib;

/**
 * The game's activity callbacks as Main hands them on; onKeyUp and onKeyDown return true when the
 * key is consumed.
 */
public interface ActivityCallbackListener {
	void onPause();
	void onResume();
	void onDestroy();
	void onBackPressed();
	/**
	 * Returning true stops Main from offering the key to later listeners.
	 */
	boolean onKeyUp(int keyCode);
	boolean onKeyDown(int keyCode);
}
