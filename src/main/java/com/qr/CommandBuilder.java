/*
 * Builds printer commands as GB2312-encoded byte arrays. Each method formats one text command
 * ending in CRLF and returns its bytes without sending them. The exception is readStatus, which
 * uses the shared USB_Port to send a status query and read the reply. Image commands pass a Bitmap
 * through bitmapToBits, which packs it one bit per pixel with rows padded to whole bytes. The
 * image methods then wrap those bytes between a BITMAP header and a CRLF. On an encoding failure
 * the text builders print the stack trace and return null, so callers must check the result before
 * sending it.
 */
package com.qr;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.UnsupportedEncodingException;

/**
 * USB 标签打印机命令构造
 */
public class CommandBuilder {
	public  String version="20180403_Ver1.0";
	USB_Port port;
	private int status = 0;
	private boolean flag = false;
	private boolean bool = true;
	private boolean skinDis = false;

	public CommandBuilder(USB_Port port) {
		super();
		this.port = port;
	}

	/* ==================== 基本指令 ==================== */

	/**
	 * SIZE m,n 定义标签尺寸 (单位 mm)
	 * @param m 标签宽度
	 * @param n 标签高度
	 */
	public byte[] sizeCommand(int m, int n) {
		// The numbers go in as decimal text with an mm unit, so sizeCommand(40, 30) gives the
		// bytes of "SIZE 40 mm,30 mm" followed by CRLF.
		String cmd = "SIZE "+ m + " mm," + n + " mm\r\n";
		try {
			return cmd.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * PRINT 1,print 打印标签
	 */
	public byte[] printCommand(int print) {
		// The first argument is fixed at 1 and only the second comes from the caller, so
		// printCommand(3) yields "PRINT 1,3" plus CRLF.
		String cmd = "PRINT "+ 1 + "," + print + "\r\n";
		try {
			return cmd.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** DENSITY m 设置打印浓度 */
	public byte[] densityCommand(int density) {
		String cmd = "DENSITY "+ density + "\r\n";
		try {
			return cmd.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** SPEED m 设置打印速度 */
	public byte[] speedCommand(int speed) {
		String cmd = "SPEED "+ speed + "\r\n";
		try {
			return cmd.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** CLS 清除内存 */
	public byte[] clsCommand() {
		String cmd = "CLS\r\n";
		try {
			return cmd.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	// bitmap 转二值化字节数组：每行按字节对齐，灰度低于阈值的像素位清零
	private byte[] bitmapToBits(Bitmap bitmap, int width, int height, int threshold) {
		try {
			// Bytes per row, rounded up so a partial byte holds the leftover pixels: a width of 10
			// gives 2 bytes, and a width of 16 also gives 2.
			int nWidth = (width % 8 == 0) ? (width / 8) : ((width / 8) + 1);
			byte[] data = new byte[nWidth * height];
			for (int i = 0; i < data.length; i++) {
				// Every bit starts set, and only pixels darker than the threshold clear their bit
				// below, so padding bits at the end of a row stay set.
				data[i] = (byte) 0xFF;
			}
			int nCount = 0;
			for (int row = 0; row < height; row++) {
				int[] pixels = new int[width];
				// Reads one row of width pixels at a time into a fresh array, so the bitmap must
				// be at least width by height.
				bitmap.getPixels(pixels, 0, width, 0, row, width, 1);
				int colIndex = 0;
				for (int col = 0; col < width; col++) {
					colIndex++;
					int color = pixels[col];
					// After eight pixels the index moves on to the next byte and the bit position
					// restarts, so colIndex 1 maps to the high bit 1<<7 and colIndex 8 to 1<<0.
					if(colIndex>8){
						nCount++;
						colIndex = 1;
					}
					// -1 is opaque white (0xFFFFFFFF), so it is skipped without averaging. Other pixels
					// are averaged as if laid on white paper, so transparent ones count as white.
					if (color != -1) {
						// Opaque black gives (0*255 + 255*0)/255 = 0, which is below 128, so its
						// bit is cleared. Opaque mid grey 0xFF808080 gives (128*255 + 0)/255 =
						// 128, which is not below 128, so its bit stays set.
						int gray = ((Color.red(color) + Color.green(color) + Color.blue(color)) / 3 * Color.alpha(color) + 255 * (255 - Color.alpha(color))) / 255;
						if (gray < threshold) {
							data[nCount] = (byte) (data[nCount] & ~(1 << (8 - colIndex)));
						}
					}
				}
				// Jumps to the first byte of the next row, since the last byte of a row may be
				// only partly filled; with width 10, nCount is 1 after row 0 and becomes 2 here.
				nCount =( row+1)*nWidth;
			}
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	/** BITMAP x,y,width,height,mode,bitmap_data  打印图片【阈值默认128】 */
	public byte[] bitmapCommand(int x, int y, Bitmap bitmap) {
		int width;
		int height;
		int mode = 1;
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			int nWidth;
			if (width % 8 != 0) {
				nWidth = (width / 8) + 1;
			} else {
				nWidth = width / 8;
			}
			byte[] imgData = this.bitmapToBits(bitmap, width, height,128);
			// The third field is the row width in bytes, not pixels, and the raw bit data follows
			// the trailing comma directly; a 100x50 bitmap gives "BITMAP x,y,13,50,1," then 650
			// data bytes.
			String cmd = "BITMAP "+ x + "," + y + "," + nWidth + "," + height + "," + mode + ",";
			byte[] sCmd = null;
			try {
				sCmd = cmd.getBytes("gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte[] eCmd = new byte[0];
			try {
				eCmd = "\r\n".getBytes("gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// The result is laid out as header bytes, then nWidth*height image bytes, then the two
			// CRLF bytes.
			byte[] imgCmd = new byte[sCmd.length + imgData.length];
			System.arraycopy(sCmd, 0, imgCmd, 0, sCmd.length);
			System.arraycopy(imgData, 0, imgCmd, sCmd.length, imgData.length);

			byte[] rst = new byte[imgCmd.length + eCmd.length];
			System.arraycopy(imgCmd, 0, rst, 0, imgCmd.length);
			System.arraycopy(eCmd, 0, rst, imgCmd.length, eCmd.length);
			return rst;
	}

	/**
	 * BITMAP x,y,width,height,mode,bitmap_data  打印图片【阈值 0-255】
	 * @param x x轴坐标
	 * @param y y轴坐标
	 * @param bitmap 图片
	 * @param threshold 二值化阈值
	 */
	public byte[] bitmapCommandWithThreshold(int x, int y, Bitmap bitmap,int threshold) {
		int width;
		int height;
		int mode = 1;
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		int nWidth;
		if (width % 8 != 0) {
			nWidth = (width / 8) + 1;
		} else {
			nWidth = width / 8;
		}
		byte[] imgData = this.bitmapToBits(bitmap, width, height,threshold);
		// Same layout as bitmapCommand; only the threshold passed to bitmapToBits differs, so
		// pixels whose gray value is below it clear their bit.
		String cmd = "BITMAP " + x + ","	+ y + "," + nWidth + "," + height + "," + mode + ",";
		byte[] sCmd = null;
		try {
			sCmd = cmd.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] eCmd = new byte[0];
		try {
			eCmd = "\r\n".getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] imgCmd = new byte[sCmd.length + imgData.length];
		System.arraycopy(sCmd, 0, imgCmd, 0, sCmd.length);
		System.arraycopy(imgData, 0, imgCmd, sCmd.length, imgData.length);
		byte[] rst = new byte[imgCmd.length + eCmd.length];
		System.arraycopy(imgCmd, 0, rst, 0, imgCmd.length);
		System.arraycopy(eCmd, 0, rst, imgCmd.length, eCmd.length);
		return rst;
	}

	/**
	 * SET CUTTER 1/OFF 设置是否切纸
	 * @param enable 是否开启切刀
	 */
	public byte[] cutterCommand(boolean enable){
		// Enabling writes the numeric form "SET CUTTER 1", while disabling writes the keyword form
		// "SET CUTTER OFF".
		if(enable) {
			String cmd = "SET CUTTER 1\r\n";
			try {
				return cmd.getBytes("gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}else{
			String cmd = "SET CUTTER OFF\r\n";
			try {
				return cmd.getBytes("gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * DIRECTION location,mirror	设置打印方向
	 */
	public byte[] directionCommand(int location,int mirror){

			String cmd = "DIRECTION "+ location + ","+mirror+"\r\n";
			try {
				return cmd.getBytes("gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
	}

	/** SET GAP ON/OFF 设置间隙检测 */
	public byte[] gapCommand(boolean enable){
		if(enable) {
			String cmd = "SET GAP ON\r\n";
			try {
				return cmd.getBytes("gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}else{
			String cmd = "SET GAP OFF\r\n";
			try {
				return cmd.getBytes("gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}
	}



	/**
	 * READSTA 查询打印机状态；在线程中发送指令，等待 500ms 后读取返回内容
	 */
	public String readStatus() {
		status = 0;
		flag = false;
		bool = true;
		skinDis = false;
		try {
			// The query is written on its own thread while this thread sleeps 500 ms, so the read
			// below starts only after that pause; an interrupted sleep is printed and the read
			// still runs.
			new Thread(new ReadStatusTask(this)).start();
			Thread.sleep(500);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		byte[] temp = new byte[512];
		// read_usb stores the reply at the front of this buffer and returns its length, and only
		// that many bytes are copied into an exactly sized array for decoding.
		int length = port.read_usb(temp);
		byte[] message = new byte[length];
		for(int i = 0; i<length;i++){
			message[i]=temp[i];
		}
		// An empty reply gives null, and so does a failed GB2312 decode, since str then stays
		// null.
		if(length!=0){
			String str = null;
			try {
				str = new String(message, "gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return str;
		}
		return null;

	}

	private String toHex(byte[] bytes) {
		final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

		char[] chars = new char[2 * bytes.length];
		for (int i = 0; i < bytes.length; ++i) {
			chars[2 * i] = HEX_DIGITS[(bytes[i] & 0xF0) >>> 4];
			chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
		}
		return new String(chars);
	}

}
