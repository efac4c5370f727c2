/*
 * Runs the HTML printing library under Robolectric and checks its listener codes, the rendered
 * bitmap and the exact ESC/POS bytes written to the printer. The helper run starts a call and then
 * advances the main looper until the Recorder has seen a code. The printer.device property sends
 * output to a temporary file, and ShadowRendererWebView supplies layout and pictures. tearDown
 * resets both because they are static state shared by every test.
 */
package com.brarovik.htmllibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterHtmlUtilTest {

    /**
     * The renderer shadow turns this into two lines, "Receipt" and "Tea 2.00", because </h1> and
     * </p> break lines and other tags are dropped, so the page is 2 × 32 = 64 rows tall.
     */
    private static final String PAGE = "<h1>Receipt</h1>\n<p>Tea <b>2.00</b></p>";
    /**
     * The </div> and <br> add two more breaks, giving five lines and 160 rows.
     */
    private static final String LONGER_PAGE = PAGE + "<div>Cake 3.50</div>Total<br>5.50";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records what the library answers; throws on the code it is given. */
    private static class Recorder implements PrinterHtmlListener {
        final List<Integer> codes = new ArrayList<>();
        final List<Bitmap> bitmaps = new ArrayList<>();
        /**
         * -1 matches no code the tests expect, so such a listener never throws.
         */
        final int throwOn;
        Thread thread;

        Recorder(int throwOn) {
            this.throwOn = throwOn;
        }

        @Override
        public void onFinishPrinting(int state) {
            // Print results go through onGet with a null bitmap, so codes and bitmaps stay
            // index-aligned for both kinds of callback.
            onGet(null, state);
        }

        @Override
        public void onGet(Bitmap bitmap, int state) {
            thread = Thread.currentThread();
            codes.add(state);
            bitmaps.add(bitmap);
            if (state == throwOn) {
                throw new IllegalStateException("listener fails on " + state);
            }
        }
    }

    private static Recorder run(boolean print, String html, Recorder listener) {
        if (print) {
            new PrinterHtmlUtil().printHTML(RuntimeEnvironment.getApplication(), html, listener);
        } else {
            new PrinterHtmlUtil().convert2Image(RuntimeEnvironment.getApplication(), html, listener);
        }
        // Steps 10 ms at a time, at most 500 steps (5 s of looper time), and stops as soon as the
        // first code arrives.
        for (int i = 0; i < 500 && listener.codes.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return listener;
    }

    private static boolean hasDarkPixel(Bitmap bitmap) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Only exact opaque black counts, so grey anti-aliased edges alone would not pass.
                if (bitmap.getPixel(x, y) == Color.BLACK) {
                    return true;
                }
            }
        }
        return false;
    }

    @After
    public void tearDown() {
        System.clearProperty("printer.device");
        // A test that lowers this static count must not leak the change into later tests.
        ShadowRendererWebView.pictures = 3;
    }

    @Test
    public void convert2ImageHandsBackThePage() throws Exception {
        Bitmap page = run(false, PAGE, new Recorder(-1)).bitmaps.get(0);
        assertEquals(384, page.getWidth());
        assertTrue(hasDarkPixel(page));
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ShadowDialog.getLatestDialog().getWindow().getAttributes().type);

        // The listener throws on 3, and the test expects the same bitmap to be delivered again
        // with code 2.
        Recorder listener = run(false, LONGER_PAGE, new Recorder(3));
        assertEquals(Arrays.asList(3, 2), listener.codes);
        assertSame(listener.bitmaps.get(0), listener.bitmaps.get(1));
        assertTrue(listener.bitmaps.get(0).getHeight() > page.getHeight());
    }

    @Test
    public void printHTMLWritesTheRasterToThePrinter() throws Exception {
        File printer = folder.newFile("ttyS1");
        System.setProperty("printer.device", printer.getPath());
        assertEquals(Arrays.asList(1), run(true, PAGE, new Recorder(-1)).codes);

        byte[] out = Files.readAllBytes(printer.toPath());
        int rows = 2 * ShadowRendererWebView.LINE_HEIGHT;
        // ESC @ resets the printer, then GS v 0 declares 48 bytes per row (384 dots / 8) and 64
        // rows; there is no ESC J because no top feed is expected.
        assertArrayEquals(new byte[]{0x1B, '@', 0x1D, 'v', '0', 0, 48, 0, (byte) rows, 0}, Arrays.copyOf(out, 10));
        // 10 header bytes, 48 × 64 = 3072 raster bytes and 3 bytes of ESC d 4 give 3085.
        assertEquals(10 + 48 * rows + 3, out.length);
        // ISO-8859-1 maps each byte to one char, so the pattern matches only an all-zero raster;
        // at least one dot must be set.
        assertFalse(new String(out, 10, 48 * rows, StandardCharsets.ISO_8859_1).matches("\\x00*"));

        // The parent folder does not exist, so opening the device fails and code 0 is expected.
        System.setProperty("printer.device", new File(folder.getRoot(), "missing/ttyS1").getPath());
        assertEquals(Arrays.asList(0), run(true, PAGE, new Recorder(-1)).codes);
    }

    @Test
    public void twoPicturesDrawAfterTheDelayOnTheMainThread() throws Exception {
        ShadowRendererWebView.pictures = 2;
        // With two pictures instead of three, one image must still arrive, on the main looper's
        // thread.
        Recorder listener = run(false, PAGE, new Recorder(-1));
        assertEquals(Arrays.asList(3), listener.codes);
        assertEquals(Looper.getMainLooper().getThread(), listener.thread);
    }

    @Test
    public void printBitmapSetsDarkOpaquePixelsAsDots() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(1, 0, Color.WHITE);
        bitmap.setPixel(2, 0, Color.argb(100, 0, 0, 0));
        bitmap.setPixel(3, 0, Color.rgb(100, 100, 100));
        bitmap.setPixel(9, 1, Color.rgb(160, 160, 160));
        File printer = folder.newFile("ttyS1");
        System.setProperty("printer.device", printer.getPath());

        // rowBytes = (3 + 10 + 7) / 8 = 2. Black at x 0 becomes dot 3, bit 0x10, and grey 100 at x
        // 3 becomes dot 6, bit 0x02, so the first byte is 0x12. White, alpha 100 and grey 160 stay
        // blank.
        PrinterBitmapUtil.printBitmap(bitmap, 3, 5, true);
        assertArrayEquals(new byte[]{0x1B, '@', 0x1B, 'J', 5, 0x1D, 'v', '0', 0, 2, 0, 2, 0,
                0x12, 0, 0, 0, 0x1B, 'd', 4}, Files.readAllBytes(printer.toPath()));

        // With no margin, black lands on dot 0 (0x80) and grey on dot 3 (0x10), giving 0x90. Top 0
        // writes no ESC J, and feed false drops ESC d. FileOutputStream truncates, so the file
        // holds only this print.
        PrinterBitmapUtil.printBitmap(bitmap, 0, 0, false);
        assertArrayEquals(new byte[]{0x1B, '@', 0x1D, 'v', '0', 0, 2, 0, 2, 0,
                (byte) 0x90, 0, 0, 0}, Files.readAllBytes(printer.toPath()));
    }
}
