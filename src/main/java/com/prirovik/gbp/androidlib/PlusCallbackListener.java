/*
 * Receives product metadata and the companion app's installed state from PlusBridge.
 */
package com.prirovik.gbp.androidlib;

public interface PlusCallbackListener {
	void OnProductsMetadataReceived(String metadata);
	void IsGBPlusInstalled(boolean installed);
}
