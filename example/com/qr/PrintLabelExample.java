/*
 * Runs one label job end to end under Robolectric. A USB_Port registered for USB broadcasts opens
 * the printer that PrinterStub plugs in. QRCommand byte arrays then build and send a two-copy
 * page, a status query reads back the printer's reply, and a detach broadcast closes the port. The
 * main looper must be idled after each broadcast, because the broadcast is only handled when the
 * looper runs. The printed lines show the open state, the send result, the bytes the printer kept
 * and the status text.
 */
package com.qr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.qr.stub.PrinterStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Prints a label as an app would, on the stand-in printer from stubs/:
 * mvn -B -q test -Dtest=PrintLabelExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintLabelExample {

    @Test
    public void printLabel() {
        Application context = RuntimeEnvironment.getApplication();
        USB_Port port = new USB_Port(new Handler(Looper.getMainLooper()), context);
        port.register_USB();

        // The printer is plugged in; the system announces it.
        PrinterStub.plugIn(context, true, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // Runs the pending attach broadcast; without this, isOpened would be read before the
        // attach is handled.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("printer opened: " + port.isOpened());

        // A 16 x 8 white picture with a black diagonal over its first eight columns, so each row
        // has exactly one dark pixel.
        Bitmap logo = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.WHITE);
        for (int i = 0; i < 8; i++) {
            logo.setPixel(i, i, Color.BLACK);
        }
        QRCommand command = new QRCommand(port);
        ArrayList<byte[]> label = new ArrayList<>();
        label.add(command.QiRui_CreatePage(40, 30));
        label.add(command.QiRui_Cls());
        label.add(command.QiRui_Density(8));
        label.add(command.QiRui_Speed(4));
        label.add(command.QiRui_Direction(1, 0));
        label.add(command.QiRui_SetGap(true));
        label.add(command.QiRui_DrawPic(10, 10, logo));
        label.add(command.QiRui_Cut(true));
        label.add(command.QiRui_PrintPage(2));
        System.out.println("send_usb: " + port.send_usb(label));

        // Set only after the label is sent, so that the status query below is the transfer that
        // makes the printer prepare its reply.
        PrinterStub.setStatus("打印机就绪");
        String status = command.QiRui_PrinterState();

        byte[] received = PrinterStub.received();
        System.out.println("printer received " + received.length + " bytes:");
        // The picture's bits are not text; they show as '.'.
        System.out.println(new String(received, StandardCharsets.ISO_8859_1).replaceAll("[^\\x20-\\x7e\\r\\n]", "."));
        System.out.println("status: " + status);

        // Detaching closes the port, and idling again lets the broadcast run before isOpened is
        // printed.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("printer opened: " + port.isOpened());
        port.unregister_USB();
    }
}
