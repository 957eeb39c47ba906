package com.qr;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

public class USB_Port {

    /**
     * OPEN is the what of the handler's message when the driver finds a usable printer; the others
     * are not sent.
     */
    public static final int OPEN = 0;
    public static final int CLOSE = 1;
    public static final int ATTACHED = 2;
    public static final int DETACHED = 3;
    private UsbDriver driver;

    /**
     * When given, the handler receives an empty message with what OPEN each time the driver finds a
     * usable printer interface.
     */
    public USB_Port(Handler handler, Context context) {
        driver = new UsbDriver(handler, context);
    }

    public USB_Port(Context context) {
        driver = new UsbDriver(context);
    }

    /**
     * Must be called before attach and detach broadcasts reach the driver, and balanced by
     * unregister_USB.
     */
    public void register_USB() { driver.register(); }

    public void unregister_USB() { driver.unregister(); }

    public boolean isOpened() {
        return driver.isConnected();
    }

    public boolean openUsb() {
        return driver.open();
    }

    public void closeUsb() {
        driver.close();
    }

    /**
     * Returns 1 when every array is sent and 0 as soon as one send fails. Arrays after a failure
     * are not sent.
     */
    public int send_usb(ArrayList<byte[]> bytes) {
        return driver.sendAll(bytes);
    }

    public int send_usb(byte[] bytes) {
        return driver.sendBytes(bytes);
    }

    /**
     * message must be large enough for everything the printer returns in one read, because
     * readBytes does not check its length.
     */
    public int read_usb(byte[] message) {
        return driver.readBytes(message);
    }
}
