/*
 * Broadcast receiver base whose onReceive ignores every intent; UsbDriver holds its attach
 * receiver under this type.
 */
package com.qr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
