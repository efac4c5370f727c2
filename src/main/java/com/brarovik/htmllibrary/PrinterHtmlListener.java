package com.brarovik.htmllibrary;

import android.graphics.Bitmap;

/**
 * Implemented by the caller. onFinishPrinting: 1 printed, 0 failed. onGet: 3 image delivered,
 * 2 the same image again after onGet with 3 threw.
 */
public interface PrinterHtmlListener {

    void onFinishPrinting(int state);

    void onGet(Bitmap bitmap, int state);
}
