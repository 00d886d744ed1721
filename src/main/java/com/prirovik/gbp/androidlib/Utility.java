/*
 * Static helpers shared by the library: installed-app lookup, URL opening, image download, toasts,
 * thread sleep and storage pass-throughs. Most helpers reach the system through Main's stored
 * activity, so Main.init must have run. The installed-app list is a snapshot taken by init or
 * refreshInstalledAppsList, and isAppInstalled only consults that snapshot, so apps installed
 * later are not seen until a refresh.
 */
package com.prirovik.gbp.androidlib;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Utility {

	private static List<String> installedApps = new ArrayList<String>();
	
	public static void init(){		
		refreshInstalledAppsList();
	}	
	
	public static String readData(String key, String defaultValue){
		return Storage.readData(key, defaultValue);
	}
		
	public static void saveData(String key, String value){
		Storage.saveData(key, value);
	}	
	
	/**
	 * Blocks the calling thread while downloading; an undecodable image makes decodeStream return
	 * null, and any thrown error is printed and also gives null. The finally block disconnects
	 * whenever a connection was opened.
	 */
	public static Bitmap getBitmapFromUrl(String url){
		HttpURLConnection conn = null;
		try {
	        URL imageUrl = new URL(url);
	        conn = (HttpURLConnection)imageUrl.openConnection();
	        conn.setDoInput(true);
	        conn.connect();
	        try (InputStream is = conn.getInputStream()) {
	            return BitmapFactory.decodeStream(is);
	        }
	    }
		catch(Throwable th){
	            th.printStackTrace();
	    }
		finally {
			if (conn != null)
				conn.disconnect();
		}
		
		return null;
	}

    public static void sleepThread(long millis) {
        try {
            // Negative values are clamped to zero because Thread.sleep rejects them; an interrupt
            // is printed and the flag restored so callers can still detect it.
            Thread.sleep(Math.max(0L, millis));
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }
	
	public static String getPackageName(){
		return Main.getContext().getPackageName();
	}
	
	public static void showToast(final String message, final ToastType type){
		Main.currentActivity.runOnUiThread(new Runnable() {
			public void run() {					
				// A leading space is added to the message, and any type other than SHORT gives a
				// long toast.
				Toast.makeText(Main.getContext(), " " + message, (type == ToastType.SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG)).show();	
			}
		});		
	}

    public static void refreshInstalledAppsList(){
        installedApps = getListOfInstalledApps();
    }

    public static boolean isAppInstalled(String packageName){
        return installedApps.contains(packageName);
    }

    /**
     * Collects packages that own a launcher activity and are not flagged as system apps; a package
     * with several launcher activities is added once per activity, which does not affect contains.
     */
    private static List<String> getListOfInstalledApps(){
        List<String> installedApps = new ArrayList<String>();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Returns all apps that can be resolved to launcher intent
        List<ResolveInfo> appList = Main.getContext().getPackageManager().queryIntentActivities(mainIntent, 0);
        for (ResolveInfo appInfo : appList) {     
            ActivityInfo activity = appInfo.activityInfo;
            if(!isSystemPackage(appInfo)) {                  
                System.out.println("INSTALLED PACKAGES >> " + activity.applicationInfo.packageName);
                installedApps.add(activity.applicationInfo.packageName);
            }
        }

        return installedApps;
    }

    private static boolean isSystemPackage(ResolveInfo resolveInfo) {
        return ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    public static void openURL(String url){
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ComponentName componentName = getComponentName(url, intent);
            if(componentName != null){
                intent.setComponent(componentName);
            }

            Main.getContext().startActivity(intent);
        }
        catch(ActivityNotFoundException exception){
            exception.printStackTrace();            
        }
    }

    /**
     * Returns the component of the first activity resolving the intent whose package name contains
     * "android", or null when the URL is not a market link, nothing matches, or the lookup fails.
     */
    public static ComponentName getComponentName(String url, Intent intent){
        try{
            if(url.contains("market://")){
                List<ResolveInfo> appInfoList = Main.getContext().getPackageManager().queryIntentActivities(intent, 0);
                for(ResolveInfo appInfo : appInfoList){
                    ActivityInfo activityInfo = appInfo.activityInfo;
                    String packageName = activityInfo.applicationInfo.packageName;

                    if(packageName.contains("android")){
                        return new ComponentName(packageName, activityInfo.name);
                    } 
                }
            }
        }
        catch(Exception exception){
            exception.printStackTrace();    
        }

        return null;
    }
    
    public static enum ToastType{
    	SHORT,
    	LONG
    }
}
