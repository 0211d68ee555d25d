/*
 * Stand-in for the host's web page renderer, which Robolectric does not give: its WebView loads
 * nothing, never reports the page finished, never completes a visual-state callback and measures
 * 0 high. Not part of the app; registered for every Robolectric run in robolectric.properties.
 *
 * Keeps Robolectric's own WebView behaviour and adds what a page load ends in: after
 * loadDataWithBaseURL the client's onPageFinished runs on the main looper, a posted visual-state
 * callback completes there, and a loaded page measures the width it is given by an A4 page's
 * height for that width (one page). Nothing is drawn: the page stays blank.
 */
package com.obnoria.stubs;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(WebView.class)
public class ShadowLoadedWebView extends ShadowWebView {
    @RealObject
    private WebView webView;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) {
                client.onPageFinished(webView, baseUrl == null ? "about:blank" : baseUrl);
            }
        });
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = getLastLoadDataWithBaseURL() != null ? View.resolveSize(width * 297 / 210, heightMeasureSpec) : 0;
        ReflectionHelpers.callInstanceMethod(View.class, webView, "setMeasuredDimension",
                ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
    }
}
