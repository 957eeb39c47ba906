/*
 * Runnable that writes the READSTA query, as GB2312 text ending in CRLF, through the builder's USB
 * port; readStatus starts it on a new thread and reads the reply afterwards.
 */
package com.qr;

import java.io.UnsupportedEncodingException;

/**
 * 发送 READSTA 状态查询指令的线程
 */
class ReadStatusTask extends MyRunnable {

    final CommandBuilder owner;

    ReadStatusTask(CommandBuilder builder) {
        owner = builder;
    }

    @Override
    public void run() {
        try {
            owner.port.send_usb(("READSTA " + "\r\n").getBytes("gb2312"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
