package com.brarovik.htmllibrary;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prints a bitmap on the 384-dot thermal printer as one ESC/POS raster image. The printer is the
 * device file named by the system property printer.device.
 */
public class PrinterBitmapUtil {

    private static final String DEVICE = "/dev/ttyS1";

    /**
     * @param left blank dots before each row
     * @param top  dots fed before the image
     * @param feed feed a few lines after the image, past the tear bar
     */
    public static void printBitmap(Bitmap bitmap, int left, int top, boolean feed) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1B, '@'});
        for (int dots = top; dots > 0; dots -= 255) {
            out.write(new byte[]{0x1B, 'J', (byte) Math.min(dots, 255)});
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (left + width + 7) / 8;
        out.write(new byte[]{0x1D, 'v', '0', 0, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)});
        for (int y = 0; y < height; y++) {
            byte[] row = new byte[rowBytes];
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int grey = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && grey < 128) {
                    int dot = left + x;
                    row[dot / 8] |= 0x80 >> (dot % 8);
                }
            }
            out.write(row);
        }

        if (feed) {
            out.write(new byte[]{0x1B, 'd', 4});
        }
        try (FileOutputStream device = new FileOutputStream(System.getProperty("printer.device", DEVICE))) {
            device.write(out.toByteArray());
        }
    }
}
