/*
 * Opens the UsbDriver on a USB attach broadcast and closes it on a detach; other actions are
 * ignored, and the device named in the intent is never checked.
 */
package com.qr;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

/**
 * USB 插拔广播接收：插入时打开打印机，拔出时关闭
 */
class UsbAttachReceiver extends MyBroadcastReceiver {

    private final UsbDriver driver;

    UsbAttachReceiver(UsbDriver driver) {
        this.driver = driver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            driver.open();
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            driver.close();
        }
    }
}
