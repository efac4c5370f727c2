/*
 * Renders an HTML string in an invisible WebView and turns the rendered page into a bitmap, which
 * is then either printed or handed back to the caller. Each public call builds a fresh instance
 * whose constructor puts a WebView into a transparent overlay dialog, and then loads the HTML into
 * it. A picture listener waits for the page's second or third rendered picture before calling
 * wvDraw. wvDraw captures the full page height, reports the outcome through listenerState, then
 * dismisses the dialog and destroys the WebView.
 */
package com.brarovik.htmllibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

/**
 * 1.截图后打印
 * 2.仅截图
 */

public class PrinterHtmlUtil implements PrintHtmlInterface {

    private WebView webView;
    private AlertDialog dialog;
    private PrinterHtmlListener listener;
    private Context context;

    private static final String APP_VERSION = "PrinterHtmlUtil-V1.0.4";
    private static final String TAG = "PrinterHtmlUtil";
    /**
     * Timestamps used only for log timings: startTime is set when a job begins, and
     * firstOnNewPictureTime is set on the first rendered picture.
     */
    private long firstOnNewPictureTime, startTime;

    /**
     * This constructor leaves webView and dialog null, so such an instance serves only as an entry
     * point for the interface methods.
     */
    public PrinterHtmlUtil() {
        Log.d(TAG, "PrinterHtmlUtil(),VERSION=" + APP_VERSION);
    }

    /**
     * Whole-document drawing must be enabled before setDialog creates the WebView. The dialog is
     * shown first and then made invisible.
     */
    private PrinterHtmlUtil(Context context, PrinterHtmlListener listener) {
        this.context = context;
        this.listener = listener;
        enableSlowWholeDocumentDraw();
        setDialog(context);
        dialogHide();
        Log.d(TAG, "PrinterHtmlUtil(Context context, PrinterHtmlListener listener),VERSION=" + APP_VERSION);
    }

    /**
     * Each call gets its own instance, so separate jobs never share a WebView, dialog or listener.
     */
    @Override
    public void printHTML(Context context, String html, PrinterHtmlListener listener) {
        PrinterHtmlUtil util = new PrinterHtmlUtil(context, listener);
        util.printHTML(html);
    }

    @Override
    public void convert2Image(Context context, String html, PrinterHtmlListener listener) {
        PrinterHtmlUtil util = new PrinterHtmlUtil(context, listener);
        util.convert2Image(html);
    }

    /**
     * This static switch applies to every WebView in the process and must come before any WebView
     * is created. Without it, draw() captures only the visible area.
     */
    private void enableSlowWholeDocumentDraw() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // android 5.0+ need
            WebView.enableSlowWholeDocumentDraw();
        }
    }

    private void printHTML(String html) {
        startTime = System.currentTimeMillis();
        initWebView(html, true);
    }

    private void convert2Image(String html) {
        startTime = System.currentTimeMillis();
        initWebView(html, false);
    }

    private void initWebView(String html, final boolean andPrint) {
        try {
            Log.d(TAG, "onNewPicture initWebView Thread.currentThread();" + Thread.currentThread());
            ViewGroup.LayoutParams params = webView.getLayoutParams();
            // Lays the page out at a fixed 384 px. The bitmap width is later read back from
            // view.getWidth().
            params.width = 384;
            webView.setLayoutParams(params);
            webView.setInitialScale(100);
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            webView.setPictureListener(new WebView.PictureListener() {

                // Counts rendered pictures. The value 999 marks a draw that has already been done
                // by the delayed task.
                private int actionCount = 0;
                private WebView realtimeWebView = null;

                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        // Jumping to 999 keeps later pictures out of the 1 and 2 branches. For
                        // example, a third picture arriving after the task ran sees 999, moves to
                        // 1000 and draws nothing.
                        actionCount = 999;
                        Log.d(TAG, "onNewPicture Time task," + (System.currentTimeMillis() - firstOnNewPictureTime) + " ms," + Thread.currentThread());
                        wvDraw(realtimeWebView, andPrint);
                    }
                };

                @Override
                public void onNewPicture(WebView view, Picture picture) {
                    Log.d(TAG, "onNewPicture," + "actionCount=" + actionCount + "," + "view.getWidth()=" + view.getWidth() + " ---- view.getContentHeight()=" + view.getContentHeight());

                    // The first picture is never drawn; it only starts the timer.
                    if (actionCount == 0) {
                        firstOnNewPictureTime = System.currentTimeMillis();
                    }

                    // second picture: draw after 500 ms unless a third picture arrives first
                    if (actionCount == 1) {
                        realtimeWebView = view;
                        // If no third picture arrives, the page is drawn on the main thread 500
                        // ms after the second picture.
                        view.postDelayed(task, 500);
                    }

                    if (actionCount == 2) {
                        // A third picture within 500 ms means rendering is done, so the pending
                        // delayed draw is dropped and the page is drawn now.
                        view.removeCallbacks(task);
                        Log.d(TAG, "onNewPicture Time " + (System.currentTimeMillis() - startTime) + " ms");
                        wvDraw(view, andPrint);
                    }

                    // After a third picture the count is 3, so a fourth or later picture does
                    // nothing.
                    actionCount = actionCount + 1;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void wvDraw(WebView view, boolean andPrint) {
        long startTime = System.currentTimeMillis();
        int width = view.getWidth();
        // measure(0, 0) passes UNSPECIFIED specs, so the measured height is the full content
        // height rather than the window height.
        view.measure(0, 0);
        int measuredHeight = view.getMeasuredHeight();
        Log.d(TAG, "wvDraw webView.getMeasuredHeight()=" + measuredHeight);

        // Render the WebView into an offscreen bitmap
        Bitmap bmp = Bitmap.createBitmap(width, measuredHeight, Bitmap.Config.ARGB_8888);
        // An ARGB_8888 bitmap takes 4 bytes per pixel, so a 384 x 3000 page needs about 4.6 MB.
        view.draw(new Canvas(bmp));
        Log.d(TAG, "bmpReady = " + (System.currentTimeMillis() - startTime));


        // Print path reports 1 on success and 0 if printBitmap throws. Image path reports 3, and
        // if onGet throws it calls onGet again with 2.
        if (andPrint) {
            try {
                Log.d(TAG, "bitmap getWidth=" + bmp.getWidth() + ", bitmap getHeight=" + bmp.getHeight());
                PrinterBitmapUtil.printBitmap(bmp, 0, 0, true);
                // This uses the job's field startTime, giving total time since the call; the local
                // startTime times only the drawing.
                Log.d(TAG, "printBitmapEnd,use time " + (System.currentTimeMillis() - PrinterHtmlUtil.this.startTime) + " ms");
                listenerState(1, bmp);
            } catch (Exception e) {
                e.printStackTrace();
                listenerState(0, bmp);
            } finally {
                // The window is removed and the WebView released whether printing succeeds or throws.
                dialog.dismiss();
                view.destroy();
            }
        } else {
            try {
                listenerState(3, bmp);
            } catch (Exception e) {
                listenerState(2, bmp);
            } finally {
                // The bitmap is drawn into its own buffer, so it stays usable after the WebView is
                // destroyed.
                dialog.dismiss();
                view.destroy();
            }
            Log.d(TAG, "only wvDraw use time " + (System.currentTimeMillis() - startTime) + " ms");
        }
    }

    /**
     * States 0, 1 and 4 go to onFinishPrinting, and 2 and 3 go to onGet with the bitmap. Any other
     * state, or a null listener, does nothing.
     */
    private void listenerState(int state, Bitmap bitmap) {
        if (listener != null) {
            switch (state) {
                case 0:
                    listener.onFinishPrinting(0);
                    break;

                case 1:
                    listener.onFinishPrinting(1);
                    break;

                case 2:
                    listener.onGet(bitmap, 2);
                    break;

                case 3:
                    listener.onGet(bitmap, 3);
                    break;

                case 4:
                    listener.onFinishPrinting(4);
                    break;
            }
        }
    }

    private void setDialog(Context context) {
        // Because both the WebView and the dialog use the application context, the dialog has no
        // activity window and needs a system overlay window type.
        webView = new WebView(context.getApplicationContext());
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        // 创建对话框
        dialog = new AlertDialog.Builder(context.getApplicationContext()).create();
        dialog.setView(webView);
        // From Android O, apps must use TYPE_APPLICATION_OVERLAY instead of TYPE_SYSTEM_ALERT.
        // Either type needs the draw-over-other-apps permission.
        dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // Showing the dialog attaches the WebView to a window, so it is laid out and produces
        // picture callbacks.
        dialog.show();
    }

    private void dialogHide() {
        // Zero alpha hides the window while it still renders, and zero dimAmount keeps
        // FLAG_DIM_BEHIND from darkening the screen.
        WindowManager.LayoutParams windowManagerParams = dialog.getWindow().getAttributes();
        windowManagerParams.alpha = 0.0f; // 设置本身透明度
        windowManagerParams.dimAmount = 0.0f; // 设置黑暗度
        dialog.getWindow().setAttributes(windowManagerParams); // 设置生效
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
