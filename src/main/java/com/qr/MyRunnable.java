/*
 * Runnable whose run does nothing; ReadStatusTask extends it and supplies the work.
 */
package com.qr;

public class MyRunnable implements Runnable {
    @Override
    public void run() {
    }
}
