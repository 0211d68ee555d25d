/*
 * Turns an HTML string into a multi-page PDF file. It loads the HTML into an offscreen WebView
 * attached to the activity, measures the WebView's full height at a fixed page width, and draws it
 * slice by slice onto PdfDocument pages. generate builds the view and arms a timeout.
 * onPageFinished waits for the visual state, then a measure loop retries until the height is
 * positive, and then writePdf runs. All steps post to the main-looper handler. One GenerationState
 * is shared by these callbacks, so the caller's listener hears at most once and the WebView is
 * torn down with that result.
 */
package com.obnoria.erp.print;

import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.obnoria.erp.activities.DocumentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PdfGenerator {

    private static final Logger logger = LoggerFactory.getLogger(PdfGenerator.class);

    /**
     * Serves both as the exact layout width of the WebView and as the PDF page size. Content is
     * cut into vertical slices of PAGE_HEIGHT.
     */
    private static final int PAGE_WIDTH = 1240;
    private static final int PAGE_HEIGHT = 1754;
    /**
     * Armed once in generate and checked only against completion, so it bounds loading, measuring
     * and writing together, not just the page load.
     */
    private static final long LOAD_TIMEOUT_MS = 15000L;
    /**
     * With 80 ms between tries, a height that stays zero is measured 21 times (attempts 0 to 20)
     * and fails after about 1.6 s of retries.
     */
    private static final int MAX_MEASURE_ATTEMPTS = 20;
    private static final long RETRY_DELAY_MS = 80L;

    /**
     * Must be called on the main thread, because it creates a WebView and attaches it to the
     * activity's views. The result arrives later through the listener, or at once on error if the
     * activity is going away.
     */
    public void generate(DocumentActivity activity, String html, File pdfFile, Listener listener) {
        // This early error goes to the listener directly, because no state or WebView exists yet
        // to clean up.
        if (activity.isFinishing() || activity.isDestroyed()) {
            listener.onError("Activity is not available");
            return;
        }
        // Lets the WebView draw the whole document rather than only the visible area, which page
        // slicing needs. Android requires this before any WebView is created.
        WebView.enableSlowWholeDocumentDraw();
        Handler handler = new Handler(Looper.getMainLooper());
        WebView webView = new WebView(activity);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setBackgroundColor(Color.WHITE);

        GenerationState state = new GenerationState(handler, listener);

        // Set before anything can complete, so that any outcome, including the timeout, can
        // destroy this WebView.
        state.setWebView(webView);
        // The view has to be in the hierarchy to load, lay out and draw the page.
        attachWebView(activity, webView);

        handler.postDelayed(() -> {
            if (state.isCompleted()) {
                return;
            }
            logger.error("Timed out while loading PDF content");
            state.onError("Timed out while loading PDF content");
        }, LOAD_TIMEOUT_MS);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can fire more than once. The finished flag lets only the first
                // call start the measure-and-write chain, and the completed check skips it after a
                // timeout.
                if (!state.isCompleted() && !state.isFinished()) {
                    state.setFinished(true);
                    waitForVisualStateAndWritePdf(view, pdfFile, state);
                }
            }
        });
        // The encoding passed here matches the default text encoding set above.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * Adds the WebView to the activity's content root at page width and wrap-content height.
     */
    private void attachWebView(DocumentActivity activity, WebView webView) {
        ViewGroup root = activity.findViewById(Window.ID_ANDROID_CONTENT);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                PAGE_WIDTH,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Kept attached and nominally visible, but nearly transparent and shifted 10,000 px up, so
        // the user does not see it.
        webView.setAlpha(0.01f);
        webView.setTranslationY(-10_000f);
        root.addView(webView, params);
    }

    /**
     * On API 23+ this waits until the loaded content is ready to draw. Older versions use a fixed
     * 80 ms delay instead. Both paths start the measure loop at attempt 0.
     */
    private void waitForVisualStateAndWritePdf(WebView webView, File pdfFile, GenerationState state) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.postVisualStateCallback(0, new WebView.VisualStateCallback() {
                @Override
                public void onComplete(long requestId) {
                    waitForContentAndWritePdf(webView, pdfFile, 0, state);
                }
            });
        } else {
            state.getHandler().postDelayed(() -> waitForContentAndWritePdf(webView, pdfFile, 0, state), RETRY_DELAY_MS);
        }
    }

    /**
     * Measures the full content height. It reschedules itself until the height is positive or the
     * attempts run out, then schedules the write.
     */
    private void waitForContentAndWritePdf(WebView webView, File pdfFile, int attempt, GenerationState state) {
        if (state.isCompleted()) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(PAGE_WIDTH, View.MeasureSpec.EXACTLY);
        // An UNSPECIFIED height lets the WebView report its whole content height instead of being
        // clipped to the screen.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        webView.measure(widthSpec, heightSpec);

        int measuredHeight = webView.getMeasuredHeight();
        // Math.max keeps a zero measurement from producing a zero-height layout while the loop
        // keeps retrying.
        webView.layout(0, 0, PAGE_WIDTH, Math.max(measuredHeight, 1));

        if (measuredHeight <= 0) {
            // For example, if the height is still 0 at attempt 20, the error is reported. At
            // attempt 19 the loop retries as attempt 20.
            if (attempt >= MAX_MEASURE_ATTEMPTS) {
                state.onError("Failed to measure PDF content");
                return;
            }
            final int nextAttempt = attempt + 1;
            logger.warn("PDF content height isn't ready yet, retry {}/{}", nextAttempt, MAX_MEASURE_ATTEMPTS);
            state.getHandler().postDelayed(
                    () -> waitForContentAndWritePdf(webView, pdfFile, nextAttempt, state),
                    RETRY_DELAY_MS
            );
            return;
        }

        // Waits one more delay before drawing and rechecks completion, because the timeout may
        // fire in between. The height measured now is used as is, with no second measurement.
        state.getHandler().postDelayed(() -> {
            if (!state.isCompleted()) {
                writePdf(webView, pdfFile, measuredHeight, state);
            }
        }, RETRY_DELAY_MS);
    }

    /**
     * In practice the listener is the GenerationState, so success or failure also destroys the
     * WebView.
     */
    private void writePdf(WebView webView, File pdfFile, int contentHeight, Listener listener) {
        PdfDocument pdfDocument = new PdfDocument();
        try {
            // Rounds up so that a partial last slice gets its own page. For example, a height of
            // 4000 gives 4000/1754 ≈ 2.28, so 3 pages.
            int pageCount = (int) Math.ceil((double) contentHeight / PAGE_HEIGHT);
            for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                        PAGE_WIDTH,
                        PAGE_HEIGHT,
                        pageIndex + 1
                ).create();
                PdfDocument.Page page = pdfDocument.startPage(pageInfo);

                // Each page is filled white first, so areas past the end of the content on the
                // last page are blank rather than transparent.
                page.getCanvas().drawColor(Color.WHITE);
                // Shifts the canvas up so that page index k shows content rows from k·1754 onward.
                // For example, page 2 starts at y = 1754.
                page.getCanvas().translate(0, -pageIndex * PAGE_HEIGHT);
                webView.draw(page.getCanvas());

                pdfDocument.finishPage(page);
            }
            // Opening the stream this way replaces any existing file at that path.
            try (FileOutputStream outputStream = new FileOutputStream(pdfFile)) {
                pdfDocument.writeTo(outputStream);
            }
            listener.onSuccess(pdfFile);
        } catch (IOException e) {
            listener.onError(e.getLocalizedMessage());
        } finally {
            // Closing in finally releases the document whether writing succeeded or threw.
            pdfDocument.close();
        }
    }

    /**
     * Detaches the WebView from its parent before destroying it, so the activity's view tree keeps
     * no reference to a dead WebView.
     */
    private void destroyWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        ViewParent parent = webView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(webView);
        }
        webView.stopLoading();
        webView.destroy();
    }

    /**
     * Listener wrapper shared by the callbacks of one generate call. The first onSuccess or
     * onError wins and cleans up, and later calls are ignored.
     */
    private class GenerationState implements Listener {

        private final Handler handler;
        private final Listener delegate;
        private WebView webView;
        /**
         * Becomes true once a result has been delivered. Every scheduled step checks it and stops.
         */
        private boolean completed;
        /**
         * Becomes true when the first onPageFinished starts the pipeline, so repeated
         * page-finished events are ignored.
         */
        private boolean finished;

        private GenerationState(Handler handler, Listener delegate) {
            this.handler = handler;
            this.delegate = delegate;
        }

        public Handler getHandler() {
            return handler;
        }

        public boolean isCompleted() {
            return completed;
        }

        public boolean isFinished() {
            return finished;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }

        public void setWebView(WebView webView) {
            this.webView = webView;
        }

        @Override
        public void onSuccess(File pdfFile) {
            if (completed) {
                return;
            }
            completed = true;
            destroyWebView(webView);
            delegate.onSuccess(pdfFile);
        }

        @Override
        public void onError(String errorMessage) {
            if (completed) {
                return;
            }
            completed = true;
            destroyWebView(webView);
            delegate.onError(errorMessage);
        }
    }

    /**
     * Receives the single outcome of a generate call on the main thread: the written file, or a
     * message.
     */
    public interface Listener {

        void onSuccess(File pdfFile);

        void onError(String errorMessage);

    }


}
