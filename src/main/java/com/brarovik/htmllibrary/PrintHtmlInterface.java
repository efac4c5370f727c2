/*
 * Two calls, each taking HTML and a listener: one renders the page and prints it, the other only
 * renders it.
 */
package com.brarovik.htmllibrary;

import android.content.Context;

/**
 * 1.截图后打印
 * 2.仅截图
 */
public interface PrintHtmlInterface {

    void printHTML(Context context, String html, PrinterHtmlListener listener);

    void convert2Image(Context context, String html, PrinterHtmlListener listener);
}
