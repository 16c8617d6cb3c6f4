/*
 * On any broadcast it receives, asks the main activity registered in AppConfig, if there is one,
 * to rerun its storage-permission handling.
 */
package com.selmevan.finder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class SDCardReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (AppConfig.mainActivity == null) {
            return;
        }

        AppConfig.mainActivity.onStoragePermissionGranted();
    }

}
