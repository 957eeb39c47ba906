/*
 * Drives USB_Port against PrinterStub, the Robolectric shadow of UsbDeviceConnection. Each
 * PrinterStub.plugIn also clears the received bytes and any status. The tests check opening,
 * closing, sending, status reads and the attach and detach broadcasts. Broadcasts reach the port
 * only after the main looper is idled.
 */
package com.qr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.qr.stub.PrinterStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class USB_PortTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final USB_Port port = new USB_Port(handler, context);

    @Test
    public void openFindsPrinterAndTellsHandler() {
        PrinterStub.plugIn(context, true, true);
        assertTrue(port.openUsb());
        assertTrue(port.isOpened());
        // A successful open leaves a message with what 0 on the handler; the looper is not idled,
        // so the message is still queued.
        assertTrue(handler.hasMessages(0));
    }

    @Test
    public void openFailsWithoutUsablePrinter() {
        // Open fails three ways: with no device, with a device that has no bulk IN endpoint, and
        // with a device that lacks permission.
        assertFalse(port.openUsb());
        PrinterStub.plugIn(context, true, false);
        assertFalse(port.openUsb());
        PrinterStub.plugIn(context, false, true);
        assertFalse(port.openUsb());
        assertFalse(port.isOpened());
        // Until permission is granted, nothing reaches the printer.
        assertEquals(0, port.send_usb(new QRCommand(port).QiRui_Cls()));
        assertEquals(0, PrinterStub.received().length);
    }

    @Test
    public void closeLeavesPortClosed() {
        PrinterStub.plugIn(context, true, true);
        port.openUsb();
        port.closeUsb();
        assertFalse(port.isOpened());
    }

    @Test
    public void sendReachesPrinterWholeAndInOrder() {
        PrinterStub.plugIn(context, true, true);
        port.openUsb();
        // The 1300 bytes span more than twenty 64-byte packets, and values cycling modulo 251 make
        // any lost, repeated or reordered packet show in the comparison.
        byte[] picture = new byte[1300];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) (i % 251);
        }
        QRCommand command = new QRCommand(port);
        ArrayList<byte[]> label = new ArrayList<>();
        label.add(picture);
        label.add(command.QiRui_PrintPage(1));
        // send_usb returns 1 here, against 0 when nothing is open; the printer must hold both
        // arrays back to back, in list order.
        assertEquals(1, port.send_usb(label));

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(picture, 0, picture.length);
        expected.write(label.get(1), 0, label.get(1).length);
        assertArrayEquals(expected.toByteArray(), PrinterStub.received());
    }

    @Test
    public void sendWithoutPrinterReturnsZero() {
        assertEquals(0, port.send_usb(new QRCommand(port).QiRui_Cls()));
    }

    /**
     * The timeout bounds the run, because PrinterStub's untimed requestWait waits until it is
     * interrupted if no request completes.
     */
    @Test(timeout = 10000)
    public void statusQueryReturnsPrinterReplyOrNull() {
        QRCommand command = new QRCommand(port);
        // Open fails on a printer without an IN endpoint.
        PrinterStub.plugIn(context, true, false);
        port.openUsb();
        assertNull(command.QiRui_PrinterState());
        // plugIn clears the status, so the query goes out but no reply is prepared.
        PrinterStub.plugIn(context, true, true);
        port.openUsb();
        // The printer does not answer.
        assertNull(command.QiRui_PrinterState());
        // 66 bytes in GB2312: more than one 64-byte packet.
        String status = "打印机就绪，纸张正常，碳带正常，切刀正常，温度正常，间隙检测已开启。";
        // The reply needs more than one 64-byte IN packet, so getting the whole text back shows
        // that the port joins every packet before turning the reply into text.
        PrinterStub.setStatus(status);
        assertEquals(status, command.QiRui_PrinterState());
    }

    @Test
    public void attachAndDetachBroadcastsOpenAndClosePort() {
        port.register_USB();
        PrinterStub.plugIn(context, true, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(port.isOpened());
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(port.isOpened());
        port.unregister_USB();
    }
}
