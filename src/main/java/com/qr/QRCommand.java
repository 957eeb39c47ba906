/*
 * Wraps CommandBuilder behind a set of QiRui_ methods, each forwarding its arguments unchanged and
 * returning the builder's result. Every method except QiRui_PrinterState only returns command
 * bytes, which the caller must send itself through the USB_Port with send_usb. QiRui_PrinterState
 * sends the status query and reads the reply through the port given to the constructor. The bytes
 * of several calls can be collected in a list and sent together with send_usb(ArrayList).
 */
package com.qr;

import android.graphics.Bitmap;

/**
 * USB 标签打印机命令封装
 */
public class QRCommand {

    private CommandBuilder command;

    /* ==================== 构造 ==================== */
    public QRCommand(USB_Port port) {
        // The builder keeps this port and uses it only for the status query.
        command = new CommandBuilder(port);
    }

    /* ==================== 自定义功能 ==================== */
    /** 设置标签尺寸 (SIZE，单位 mm) */
    public byte[] QiRui_CreatePage(int widthMm, int heightMm) { return command.sizeCommand(widthMm, heightMm); }

    /** 打印 (PRINT 1,printNum) */
    public byte[] QiRui_PrintPage(int printNum) { return command.printCommand(printNum); }

    /** 打印浓度 (DENSITY) */
    public byte[] QiRui_Density(int density) { return command.densityCommand(density); }

    /** 打印速度 (SPEED) */
    public byte[] QiRui_Speed(int speed) { return command.speedCommand(speed); }

    /** 清除内存 */
    public byte[] QiRui_Cls() { return command.clsCommand(); }

    /** 图片打印 默认阈值 128 */
    public byte[] QiRui_DrawPic(int x, int y, Bitmap bmp) { return command.bitmapCommand(x, y, bmp); }

    /** 图片打印 自定义阈值 0-255 */
    public byte[] QiRui_DrawPic(int x, int y, Bitmap bmp, int threshold) {
        return command.bitmapCommandWithThreshold(x, y, bmp, threshold);
    }

    /** 设置是否切纸 */
    public byte[] QiRui_Cut(boolean cutter) { return command.cutterCommand(cutter); }

    /** 设置打印方向 (DIRECTION location,mirror) */
    public byte[] QiRui_Direction(int location, int mirror) {
        return command.directionCommand(location, mirror);
    }

    /** 设置间隙检测 (SET GAP ON/OFF) */
    public byte[] QiRui_SetGap(boolean gap) { return command.gapCommand(gap); }

    /** 查询打印机状态 */
    public String QiRui_PrinterState() { return command.readStatus(); }
}
