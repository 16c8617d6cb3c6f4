/*
 * Checks, and on request asks for, both external-storage permissions for an activity.
 */
package com.selmevan.finder.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class PermissionUtils {
	public static final String[] STORAGE_PERMISSIONS={Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
	public static boolean checkStoragePermission(Activity activity, boolean requestPermission){
		// A null activity counts as permitted here, whereas hasAccess treats null as denied.
		if(activity==null) return true;
		// Runtime checks happen only when IntentHelper.isAboveApi22() is true; otherwise this
		// method reports true.
		if(IntentHelper.isAboveApi22()){
			if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
				// The request is asynchronous, so false is still returned; the answer reaches the
				// activity's permission callback with request code 101.
				if(requestPermission) ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 101);
				return false;
			}
		}
		return true;
	}
	/**
	 * No access while the key is null (cleared by the package check); otherwise the storage check.
	 */
	public static boolean hasAccess(Activity key, boolean requestPermission){
		return key!=null && checkStoragePermission(key, requestPermission);
	}
}
