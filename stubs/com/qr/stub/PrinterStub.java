/*
 * Stand-in for the USB label printer (vendor 0x09C5, product 0x0668), which can't be had here.
 * A Robolectric shadow of UsbDeviceConnection, used only by the tests and the example.
 */
package com.qr.stub;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;

/**
 * The printer keeps every byte sent on its OUT endpoint. When a transfer holds the status query
 * "READSTA \r\n", it prepares its status text, in GB2312, as the reply that the IN endpoint hands
 * out, one queued request at a time.
 */
@Implements(UsbDeviceConnection.class)
public class PrinterStub {

    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static String status;
    private static ByteBuffer reply = ByteBuffer.allocate(0);

    private UsbRequest lastQueued;

    /**
     * Plugs a fresh printer into the host: one class-7 interface with a bulk OUT endpoint and,
     * when bulkIn, a bulk IN endpoint, both of 64 bytes.
     */
    public static synchronized void plugIn(Context context, boolean permission, boolean bulkIn) {
        received.reset();
        status = null;
        reply = ByteBuffer.allocate(0);
        UsbEndpoint out = new UsbEndpoint(0x01, 2, 64, 0);
        UsbInterface printer = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printer.setEndpoints(bulkIn ? new Parcelable[] {out, new UsbEndpoint(0x82, 2, 64, 0)} : new Parcelable[] {out});
        UsbConfiguration configuration = new UsbConfiguration(1, "label", 0, 50);
        configuration.setInterfaces(new Parcelable[] {printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x09C5, 0x0668, 0, 0, 0,
                "stub", "label printer", "1.0", new UsbConfiguration[] {configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, permission);
    }

    /** Sets the status text that the printer sends after its next status query. */
    public static synchronized void setStatus(String text) {
        status = text;
    }

    /** Everything the printer has received since it was plugged in. */
    public static synchronized byte[] received() {
        return received.toByteArray();
    }

    /**
     * Fills buffer with the next length bytes at most of the pending reply. With no reply pending,
     * the printer sends nothing and the request does not complete.
     */
    void queue(UsbRequest request, ByteBuffer buffer, int length) {
        synchronized (PrinterStub.class) {
            byte[] packet = new byte[Math.min(length, reply.remaining())];
            reply.get(packet);
            buffer.put(packet);
            lastQueued = packet.length > 0 ? request : null;
        }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        synchronized (PrinterStub.class) {
            received.write(buffer, 0, length);
            if (status != null && new String(buffer, 0, length, StandardCharsets.ISO_8859_1).contains("READSTA \r\n")) {
                reply = ByteBuffer.wrap(status.getBytes(Charset.forName("GB2312")));
            }
        }
        return length;
    }

    /** Waits, as the real call does, for as long as no request completes; only an interrupt ends it. */
    @Implementation
    protected UsbRequest requestWait() throws InterruptedException {
        synchronized (PrinterStub.class) {
            while (lastQueued == null) {
                PrinterStub.class.wait();
            }
            return lastQueued;
        }
    }

    @Implementation
    protected UsbRequest requestWait(long timeout) throws TimeoutException {
        synchronized (PrinterStub.class) {
            if (lastQueued == null) {
                throw new TimeoutException();
            }
            return lastQueued;
        }
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected void close() {
    }
}
