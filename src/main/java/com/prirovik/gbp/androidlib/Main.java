/*
 * Holds the current activity and main-thread id for the library and relays activity lifecycle and
 * key events to registered listeners. init must be called on the UI thread before anything else,
 * because getContext, getActivity and runOnUiThread read the stored activity and isUiThread
 * compares against the thread that called init. Listeners are notified in registration order.
 */
package com.prirovik.gbp.androidlib;

import android.app.Activity;
import android.content.Context;

import com.prirovik.gbp.androidlib.notification.NotificationManager;

import java.util.ArrayList;

public class Main {
	
	static Activity currentActivity;
	private static long mainThreadId;	
	/**
	 * A listener registered twice is notified twice; unregistering removes one occurrence.
	 */
	static ArrayList<ActivityCallbackListener> activityCallbackListeners = new ArrayList<>();
				
	public static Context getContext() {
		return currentActivity.getApplicationContext();
	}
	
	public static Activity getActivity() {
		return currentActivity;
	}
			
	public static void init(Activity activity){
		currentActivity = activity;
		mainThreadId = Thread.currentThread().getId();
		
		try {			
			// Failures here are printed and swallowed, so init still returns; Utility's
			// installed-app list is built at this point.
			NotificationManager.init();			
			Utility.init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean isUiThread(){
		return Thread.currentThread().getId() == mainThreadId;
	}
	
	public static void runOnUiThread(Runnable runnable){
		getActivity().runOnUiThread(runnable);
	}
	
	public static void registerActivityCallbackListener(ActivityCallbackListener listener){
		activityCallbackListeners.add(listener);
	}
	
	public static void unregisterActivityCallbackListener(ActivityCallbackListener listener){
		activityCallbackListeners.remove(listener);
	}
	
	public static void onPause(){
		for(ActivityCallbackListener listener : activityCallbackListeners){
			listener.onPause();
		}
	}
	
	public static void onResume(){
		for(ActivityCallbackListener listener : activityCallbackListeners){
			listener.onResume();
		}
	}
	
	public static void onDestroy(){
		for(ActivityCallbackListener listener : activityCallbackListeners){
			listener.onDestroy();
		}
	}

	public static void onBackPressed() {
		for(ActivityCallbackListener listener : activityCallbackListeners){
			listener.onBackPressed();
		}
	}
	
	/**
	 * The first listener returning true consumes the key and stops the loop; if a listener throws,
	 * the remaining listeners are skipped and false is returned.
	 */
	public static boolean onKeyUp(int keyCode) {	
		try {
			for(ActivityCallbackListener listener : activityCallbackListeners){
				if(listener.onKeyUp(keyCode))
					return true;
			}
		} catch (Exception exception) {			
		}

		return false;
	}
	
	public static boolean onKeyDown(int keyCode) {	
		try {
			for(ActivityCallbackListener listener : activityCallbackListeners){
				if(listener.onKeyDown(keyCode))
					return true;
			}
		} catch (Exception exception) {			
		}
		
		return false;
	}	
}
