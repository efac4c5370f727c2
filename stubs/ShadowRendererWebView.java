/*
 * Lays out a page as its stripped text lines, unlike the real renderer, which lays out and styles
 * the HTML.
 */
package com.brarovik.htmllibrary;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the system WebView's renderer, which Robolectric does not have: it keeps the page's
 * text lines, lays them out at a fixed line height, paints them black on white and reports new
 * pictures as a loading page does.
 */
@Implements(WebView.class)
public class ShadowRendererWebView extends ShadowWebView {

    public static final int LINE_HEIGHT = 32;
    /** New pictures sent once the page is laid out. */
    public static int pictures = 3;

    @RealObject
    private WebView realView;
    private WebView.PictureListener pictureListener;
    private String[] lines = new String[0];

    @Implementation
    protected void setPictureListener(WebView.PictureListener listener) {
        pictureListener = listener;
    }

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        lines = data.replaceAll("\\s+", " ")
                .replaceAll("(?i)<br\\s*/?>|</(p|div|tr|h[1-6])>", "\n")
                .replaceAll("<[^>]*>", "")
                .trim().split(" *\n *");
        realView.post(new Runnable() {
            @Override
            public void run() {
                // All pictures are sent back to back in one posted task.
                for (int i = 0; i < pictures && pictureListener != null; i++) {
                    pictureListener.onNewPicture(realView, null);
                }
            }
        });
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return realView.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED
                ? realView.getWidth() : View.MeasureSpec.getSize(widthMeasureSpec);
        // The height is 32 per text line, not the height of the rendered page.
        realView.new PrivateAccess().setMeasuredDimension(width, lines.length * LINE_HEIGHT);
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(LINE_HEIGHT - 8);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 0, (i + 1) * LINE_HEIGHT - 8, paint);
        }
    }
}
