/*
 * Launches one of four scanner activities for a Cordova JavaScript call and sends the scan result
 * back through the call's callback. execute stores the callback context and the photo flag in
 * fields, then starts the activity, passing the first argument string as the "json" extra.
 * onActivityResult reads those fields afterwards, so it depends on execute having run first.
 */
package org.apache.cordova.scanner;

import android.app.Activity;
import android.content.Intent;

import cn.ixrivel.lgyxscanner.ScanActivity;
import cn.ixrivel.lgyxscanner.ScanAllActivity;
import cn.ixrivel.lgyxscanner.ScanPhotoActivity;
import cn.ixrivel.lgyxscanner.ScanSingleActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class LgyxScanPlugin extends CordovaPlugin {

	/**
	 * Replaced on every execute call, so only the most recent caller receives a result.
	 */
	private CallbackContext callbackContext;
	/**
	 * Tells onActivityResult to read the photo scanner's static field instead of the intent's
	 * "result" extra.
	 */
	private boolean isPhoto = false;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext cbContext) throws JSONException {
		callbackContext = cbContext;
		if (action.equals("onScan")) {
			String json = args.getString(0);
			// An empty first argument makes execute return false without starting any activity.
			if (json == null || json.length() <= 0) {
				return false;
			}
			Intent intent = new Intent(cordova.getActivity(), ScanActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("json", json);
			isPhoto = false;
			// All four actions use request code 0, and onActivityResult never checks the request
			// code.
			cordova.startActivityForResult(this, intent, 0);
			return true;
		} else if (action.equals("onScanAll")) {
			String json = args.getString(0);
			if (json == null || json.length() <= 0) {
				return false;
			}
			Intent intent = new Intent(cordova.getActivity(), ScanAllActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("json", json);
			isPhoto = false;
			cordova.startActivityForResult(this, intent, 0);
			return true;
		} else if (action.equals("onScanSingle")) {
			String json = args.getString(0);
			if (json == null || json.length() <= 0) {
				return false;
			}
			Intent intent = new Intent(cordova.getActivity(), ScanSingleActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("json", json);
			isPhoto = false;
			cordova.startActivityForResult(this, intent, 0);
			return true;
		} else if (action.equals("onScanPhoto")) {
			String json = args.getString(0);
			if (json == null || json.length() <= 0) {
				return false;
			}
			Intent intent = new Intent(cordova.getActivity(), ScanPhotoActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("json", json);
			// Only this branch sets the flag to true.
			isPhoto = true;
			cordova.startActivityForResult(this, intent, 0);
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any other result code, such as a cancelled scan, leaves the callback unanswered.
		if (resultCode == Activity.RESULT_OK) {
			String code = intent.getStringExtra("code");
			String barCode = intent.getStringExtra("result");
			// A "code" extra of "yes", in any letter case, means success; otherwise the "result"
			// extra becomes the error message.
			if (code.equalsIgnoreCase("yes")) {
				// The photo scanner hands its result over through a static field
				if (isPhoto) {
					barCode = ScanPhotoActivity.scanResult;
					// Clearing the static field keeps a later photo scan from reusing this value.
					ScanPhotoActivity.scanResult = null;
				}
				callbackContext.success(barCode);
			} else {
				callbackContext.error(barCode);
			}
		}
	}
}
