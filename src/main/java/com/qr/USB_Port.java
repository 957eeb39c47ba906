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
    private UsbDriver port;

    /**
     * When given, the handler receives an empty message with what OPEN each time the driver finds a
     * usable printer interface.
     */
    public USB_Port(Handler handler, Context mContext) {
        port = new UsbDriver(handler, mContext);
    }

    public USB_Port(Context mContext) {
        port = new UsbDriver(mContext);
    }

    /**
     * Must be called before attach and detach broadcasts reach the driver, and balanced by
     * unregister_USB.
     */
    public void register_USB() { port.register(); }

    public void unregister_USB() { port.unregister(); }

    public boolean isOpened() {
        return port.isConnected();
    }

    public boolean openUsb() {
        return port.open();
    }

    public void closeUsb() {
        port.close();
    }

    /**
     * Returns 1 when every array is sent and 0 as soon as one send fails. Arrays after a failure
     * are not sent.
     */
    public int send_usb(ArrayList<byte[]> bytes) {
        return port.sendAll(bytes);
    }

    public int send_usb(byte[] bytes) {
        return port.sendBytes(bytes);
    }

    /**
     * message must be large enough for everything the printer returns in one read, because
     * readBytes does not check its length.
     */
    public int read_usb(byte[] message) {
        return port.readBytes(message);
    }
}
