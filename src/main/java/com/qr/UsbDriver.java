/*
 * Finds a USB printer among the attached devices, asks for permission, and moves raw bytes through
 * the bulk endpoints of its printer-class interface. open picks the device and records its
 * interface and endpoints through findInterface. The device connection itself is opened lazily by
 * the first sendBytes or readBytes call once permission is granted, and is shared until close
 * releases it. sendBytes writes data in 512-byte pieces, and readBytes collects packets until a
 * short one arrives. register and unregister add and remove a receiver for attach and detach
 * broadcasts.
 */
package com.qr;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

/**
 * USB 标签打印机驱动类（厂商 0x09C5，产品 0x0668）
 */
public class UsbDriver {
    public static final String banner = "author(author@mail.example)微信：authorQQ: 10000000";
    /**
     * Action of the broadcast PendingIntent passed to requestPermission.
     */
    public static final String ACTION_USB_PERMISSION = "com.application.usbhost.USB_PERMISSION";
    public static final String LOG_TAG = "Port";
    private static final int VENDOR_ID = 2501;
    private static final int PRODUCT_ID = 1640;
    private static final int PRODUCT_ID_ALT = 1416;

    private static final int VENDOR_ID_ALT = 2501;   // 厂商 ID（备用）

    private UsbManager usbManager;
    private PendingIntent permissionIntent;
    Handler handler;
    private Context context;
    private UsbDevice device = null;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointOut;
    private UsbEndpoint endpointIn;
    private byte[] readBuffer = new byte[64];
    private boolean connected = false;
    private MyBroadcastReceiver attachReceiver = new UsbAttachReceiver(this);

    public UsbDriver(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // open reuses this PendingIntent, while sendBytes and readBytes build a new one before
        // asking for permission again.
        this.permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
    }

    public UsbDriver(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
    }

    public void register() {
        // unregister leaves this null, so a register after an unregister builds a fresh receiver
        // instead of reusing the removed one.
        if (this.attachReceiver == null) {
            this.attachReceiver = new UsbAttachReceiver(this);
        }
        IntentFilter attachFilter = new IntentFilter();
        attachFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        attachFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        this.context.registerReceiver(this.attachReceiver, attachFilter);
    }

    public void unregister() {
        if (this.attachReceiver != null) {
            // unregisterReceiver is called only while a receiver is held, so a second unregister
            // does nothing.
            this.context.unregisterReceiver(this.attachReceiver);
            this.attachReceiver = null;
        }
    }

    public boolean isConnected() {
        return this.connected;
    }

    public boolean open() {
        // Releases any earlier connection first, so a reopen does not keep an old interface claim
        // or endpoints.
        close();
        HashMap<String, UsbDevice> devList = this.usbManager.getDeviceList();
        for (UsbDevice dev : devList.values()) {
            // Both vendor constants hold 2501, so the first device in the map's iteration order
            // with that vendor ID is chosen whatever its product ID, and other matching devices
            // are ignored.
            if (dev.getVendorId() == VENDOR_ID || (dev.getProductId() == PRODUCT_ID && dev.getVendorId() == VENDOR_ID_ALT)) {
                this.device = dev;
                // requestPermission returns before the user answers. Unless permission was already
                // held, findInterface below reports false, and open has to be called again after
                // permission is granted.
                if (this.device != null && !this.usbManager.hasPermission(this.device)) {
                    this.usbManager.requestPermission(this.device, this.permissionIntent);
                }
                return findInterface(dev);
            }
        }
        return false;
    }

    public void close() {
        this.endpointIn = null;
        this.endpointOut = null;
        if (this.connection != null) {
            // The claimed interface is released before the connection is closed. The device itself
            // stays set, so a later sendBytes gets past its device check and returns 0 on the
            // missing OUT endpoint.
            this.connection.releaseInterface(this.usbInterface);
            this.connection.close();
            this.connection = null;
        }
        this.connected = false;
    }

    // 在第一个打印机类接口（class 7）上查找批量输入/输出端点
    private boolean findInterface(UsbDevice dev) {
        int count = dev.getInterfaceCount();
        for (int i = 0; i < count; i++) {
            UsbInterface intf = dev.getInterface(i);
            int iClass = intf.getInterfaceClass();
            // Only the first interface of the printer class is examined; the method returns from
            // inside this branch either way, so later interfaces are not tried.
            if (UsbConstants.USB_CLASS_PRINTER == iClass) {
                this.usbInterface = intf;
                for (int j = 0; j < intf.getEndpointCount(); j++) {
                    UsbEndpoint ep = intf.getEndpoint(j);
                    // Only bulk endpoints count, and if several share a direction, the last one
                    // listed is kept.
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            this.endpointOut = ep;
                        } else if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            this.endpointIn = ep;
                        }
                    }
                }
                // Both directions are required: an interface with only an OUT endpoint is
                // rejected, and neither endpoint is kept.
                if (null == this.endpointIn || null == this.endpointOut) {
                    this.endpointIn = null;
                    this.endpointOut = null;
                    this.connected = false;
                    return false;
                } else if (!this.usbManager.hasPermission(this.device)) {
                    this.connected = false;
                    return false;
                } else {
                    this.connected = true;
                    if (this.handler != null) {
                        // The OPEN message is sent only when both endpoints and permission are
                        // present, and connected then stays true until close resets it.
                        this.handler.sendEmptyMessage(USB_Port.OPEN);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public int sendAll(ArrayList<byte[]> bytes) {
        for (int p = 0; p < bytes.size(); p++) {
            // Stops at the first piece that fails and returns 0, after the pieces before it have
            // already been written; an empty list returns 1.
            if (sendBytes(bytes.get(p)) == 0) {
                return 0;
            }
        }
        return 1;
    }

    // 按 512 字节分包发送
    public int sendBytes(byte[] data) {
        int len = data.length;
        int k = len % 512;
        // k is the size of the last partial piece, and packCount rounds up. For example, 1300
        // bytes give k = 276 and packCount = 3, sent as 512, 512 and 276. 1024 bytes give k = 0
        // and two full pieces. An empty array gives packCount 0, so nothing is written and 1 is
        // returned if the other checks pass.
        int packCount = ((len + 512) - 1) / 512;
        int pos = 0;
        if (this.device == null) {
            Log.e(LOG_TAG, "未检测到打印机设备");
            // Returns 0 when there is no device, no permission, no connection, no OUT endpoint or a
            // transfer returns -1. In every other case it returns 1.
            return 0;
        }
        if (this.connection == null) {
            // Each send without a connection asks for permission again and opens the device only
            // if permission is already held; otherwise this call returns 0 while the request is
            // pending.
            this.permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            this.usbManager.requestPermission(this.device, this.permissionIntent);
            this.connection = this.usbManager.hasPermission(this.device) ? this.usbManager.openDevice(this.device) : null;
            if (this.connection == null) {
                return 0;
            }
            // Passing true lets the claim detach a kernel driver bound to the interface; the
            // boolean result is only logged and does not stop the transfer.
            Log.d(LOG_TAG, "send_usb  claimInterface ret: " + this.connection.claimInterface(this.usbInterface, true));
        }
        if (this.endpointOut != null) {
            // Data of 1 to 512 bytes goes out in one bulkTransfer with a 1500 ms timeout, and only
            // a result of -1 is treated as failure.
            if (packCount == 1) {
                int res = this.connection.bulkTransfer(this.endpointOut, data, data.length, 1500);
                Log.e(LOG_TAG, String.valueOf(res));
                if (res == -1) {
                    return 0;
                }
            } else {
                for (int j = 0; j < packCount; j++) {
                    // Every piece but the last is a full 512 bytes; the last is also full when k
                    // is 0, and otherwise holds the k leftover bytes.
                    if (k == 0 || j != packCount - 1) {
                        byte[] buf = new byte[512];

                        for (int i = 0; i < 512; i++)
                            buf[i] = data[pos + i];
                        int res = this.connection.bulkTransfer(this.endpointOut, buf, buf.length, 1500);
                        Log.e(LOG_TAG, String.valueOf(res));
                        pos += 512;
                        if (res == -1) {
                            return 0;
                        }
                    } else {
                        byte[] buf = new byte[k];
                        for (int i = 0; i < k; i++) {
                            buf[i] = data[pos + i];
                        }
                        int res = this.connection.bulkTransfer(this.endpointOut, buf, buf.length, 1500);
                        Log.e(LOG_TAG, String.valueOf(res));
                        if (res == -1) {
                            return 0;
                        }
                        pos = 0;
                    }
                }
            }
        } else {
            Log.e(LOG_TAG, "mUsbEndpointOut == null需先获得usb权限");
            return 0;
        }
        return 1;
    }

    // 连续读取数据包，直到某个包的有效长度小于最大包长
    public int readBytes(byte[] recvData) {
        // Without a printer interface found by open, there is nothing to read.
        if (this.endpointIn == null) {
            return 0;
        }
        // Opens the connection the same way sendBytes does when no earlier call has opened it.
        if (this.connection == null) {
            this.permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            this.usbManager.requestPermission(this.device, this.permissionIntent);
            this.connection = this.usbManager.hasPermission(this.device) ? this.usbManager.openDevice(this.device) : null;
            if (this.connection == null) {
                return 0;
            }
            this.connection.claimInterface(this.usbInterface, true);
        }
        int count = 0;
        int total = 0;
        // Each request asks for one packet of the endpoint's maximum size.
        int len = this.endpointIn.getMaxPacketSize();
        int more = 1;
        while (more != 0) {
            ByteBuffer buf = ByteBuffer.allocate(len);
            // A new UsbRequest and buffer are made for every packet, and the request is closed
            // once it has completed.
            UsbRequest request = new UsbRequest();
            request.initialize(this.connection, this.endpointIn);
            request.queue(buf, len);
            // Returns 0, not the bytes read so far, when the completed request is not the one just
            // queued. From API 26 the wait ends after 1500 ms, as a send does, and the bytes read so
            // far are returned.
            try {
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? this.connection.requestWait(1500) : this.connection.requestWait()) != request) {
                    return 0;
                }
            } catch (TimeoutException e) {
                return total;
            }
            request.close();
            byte[] tmp = buf.array();
            count = 0;
            // count ends one past the last nonzero byte, so zero bytes at the end of a packet are
            // dropped; a 4-byte reply in a 64-byte buffer gives count 4.
            for (int j = 0; j < len; j++) {
                if (tmp[j] != 0) {
                    count = j + 1;
                }
            }
            // Only a packet whose last byte is nonzero counts as full and makes the loop read
            // another one; any shorter count ends it.
            if (count < len) {
                more = 0;
            }
            for (int j = 0; j < count; j++) {
                // recvData must be large enough for every packet appended here; readStatus passes
                // a 512-byte buffer.
                recvData[total + j] = tmp[j];
            }
            total += count;
        }
        return total;
    }

    private static String toHexString(byte[] b) {
        String result = "";
        int j = 0;
        while (j < b.length) {
            String hex = Integer.toHexString(b[j] & 255);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            result = result + "0x" + hex + ",";
            j++;
        }
        return result;
    }
}
