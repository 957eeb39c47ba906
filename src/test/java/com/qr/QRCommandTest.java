/*
 * Checks the exact bytes that QRCommand builds: plain text commands ending in CR LF, and a BITMAP
 * command that packs a picture at one bit per pixel. The helpers build the expected arrays, and
 * picture gives a small image whose gray pixels lie on either side of the threshold.
 */
package com.qr;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class QRCommandTest {

    private final QRCommand command = new QRCommand(new USB_Port(RuntimeEnvironment.getApplication()));

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Writes the header as ASCII, then each int as one raw byte (only its low eight bits), then CR
     * LF.
     */
    private static byte[] bitmapCommand(String header, int... data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ascii(header), 0, header.length());
        for (int b : data) {
            out.write(b);
        }
        out.write('\r');
        out.write('\n');
        return out.toByteArray();
    }

    /**
     * 10 x 2 pixels on the background: row 0 has black at column 0 and gray 127 at column 9, row 1 has
     * gray 128 at column 1 and black at column 8.
     */
    private static Bitmap picture(int background) {
        // Ten columns need two bytes per row, so the last six bits of each row are padding.
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(background);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 0, Color.rgb(127, 127, 127));
        bitmap.setPixel(1, 1, Color.rgb(128, 128, 128));
        bitmap.setPixel(8, 1, Color.BLACK);
        return bitmap;
    }

    @Test
    public void textCommandsAreExactBytes() {
        assertArrayEquals(ascii("SIZE 40 mm,30 mm\r\n"), command.QiRui_CreatePage(40, 30));
        assertArrayEquals(ascii("PRINT 1,3\r\n"), command.QiRui_PrintPage(3));
        assertArrayEquals(ascii("DENSITY 8\r\n"), command.QiRui_Density(8));
        assertArrayEquals(ascii("SPEED 4\r\n"), command.QiRui_Speed(4));
        assertArrayEquals(ascii("CLS\r\n"), command.QiRui_Cls());
        assertArrayEquals(ascii("SET CUTTER 1\r\n"), command.QiRui_Cut(true));
        assertArrayEquals(ascii("SET CUTTER OFF\r\n"), command.QiRui_Cut(false));
        assertArrayEquals(ascii("DIRECTION 1,0\r\n"), command.QiRui_Direction(1, 0));
        assertArrayEquals(ascii("SET GAP ON\r\n"), command.QiRui_SetGap(true));
        assertArrayEquals(ascii("SET GAP OFF\r\n"), command.QiRui_SetGap(false));
    }

    @Test
    public void pictureWithDefaultThresholdClearsPixelsDarkerThan128() {
        // Two bytes a row, padding bits left 1; gray 127 is dark, gray 128 is not. A transparent
        // background prints as white.
        byte[] expected = bitmapCommand("BITMAP 5,6,2,2,1,", 0x7F, 0xBF, 0xFF, 0x7F);
        // Row 0: black at column 0 clears the top bit, giving 0x7F, and gray 127 at column 9
        // clears bit 6 of the second byte, giving 0xBF. Row 1: gray 128 stays set, giving 0xFF,
        // and black at column 8 gives 0x7F.
        assertArrayEquals(expected, command.QiRui_DrawPic(5, 6, picture(Color.WHITE)));
        assertArrayEquals(expected, command.QiRui_DrawPic(5, 6, picture(Color.TRANSPARENT)));
    }

    @Test
    public void pictureWithGivenThresholdClearsPixelsBelowIt() {
        // With threshold 129, gray 128 at row 1, column 1 now counts as dark and clears bit 6 of
        // that row's first byte, so 0xFF becomes 0xBF; the other bytes stay as they were.
        assertArrayEquals(bitmapCommand("BITMAP 0,0,2,2,1,", 0x7F, 0xBF, 0xBF, 0x7F),
                command.QiRui_DrawPic(0, 0, picture(Color.WHITE), 129));
    }
}
