/*
 * Asks a companion app, identified by its package name, for product metadata and hands replies to
 * a single registered listener. restoreGlobalProducts reports whether that app is installed, then
 * parses product ids from JSON and sends them in an explicit broadcast to its receiver.
 * onProductsMetadataReceived is the entry point for the reply and passes the metadata to the
 * listener. The installed check depends on the list Utility builds during Main.init.
 */
package com.prirovik.gbp.androidlib;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlusBridge {

    private static final String TAG = "PlusBridge";
    private static final int SYNC_TYPE = 1;
    private static final String PRIROVIK_PLUS = "com.prirovik.plus";

    private static PlusCallbackListener listener;

    public static void init(PlusCallbackListener listener) {
        Debug.log("PlusBridge init called");
        PlusBridge.listener = listener;
    }

    public static void restoreGlobalProducts(String jsonProducts) {
        Debug.log("PlusBridge init");
        // The listener learns the installed state even when the method returns early below.
        if(listener != null) {
            listener.IsGBPlusInstalled(Utility.isAppInstalled(PRIROVIK_PLUS));
        }
        if(!Utility.isAppInstalled(PRIROVIK_PLUS)) {
            return;
        }
        Debug.log("Prirovik plus is installed");
        String[] products = getProductsFromJson(jsonProducts);
        syncPlusService(products);
    }

    private static void syncFromData(String[] productIds) {
        String data = Storage.readGlobalData("subscriptions", null);
        onProductsMetadataReceived(data, productIds);
    }

    private static void syncPlusService(String[] productIds) {
        Debug.log("Syncing Plus Service");
        Intent intent = new Intent();
        intent.setAction("com.prirovik.action.SYNC");
        intent.putExtra("client_name", Utility.getPackageName());
        if (productIds != null) {
            intent.putExtra("products", productIds);
        }

        // Lets the broadcast reach the receiver even if the companion app has not been started
        // since install.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setComponent(new ComponentName(PRIROVIK_PLUS, "com.prirovik.plus.PlusReceiver"));
        Main.getContext().sendBroadcast(intent);
    }

    public static void onProductsMetadataReceived(String metadata, String[] productIds) {
        Log.d(TAG, "onProductsMetadataReceived");
        if (listener != null) {
            listener.OnProductsMetadataReceived(metadata);
        } else {
            Debug.log("PlusCallbackListener is not initialized");
        }
    }

    /**
     * Expects an object like {"products":["a","b"]}, giving ["a","b"]; on a parse error it returns
     * the ids collected so far, possibly an empty array, never null.
     */
    private static String[] getProductsFromJson(String json) {   
    	ArrayList<String> items = new ArrayList<>();
    	try {       
            JSONObject jsonObject = new JSONObject(json);
            JSONArray products = jsonObject.getJSONArray("products");
            for(int i = 0; i < products.length(); i++){
            	items.add(products.getString(i));
            }            
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return items.toArray(new String[0]);
    }    
}
