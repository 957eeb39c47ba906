/*
 * Stand-in for the USB label printer's IN endpoint, which can't be had here.
 * A Robolectric shadow of UsbRequest, used only by the tests and the example.
 */
package com.qr.stub;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

/** A queued request takes the next part of the printer's reply, if any, at once, as a completed read. */
@Implements(UsbRequest.class)
public class PrinterRequestStub {

    @RealObject
    private UsbRequest request;
    private UsbDeviceConnection connection;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        ((PrinterStub) Shadow.extract(connection)).queue(request, buffer, length);
        return true;
    }
}
