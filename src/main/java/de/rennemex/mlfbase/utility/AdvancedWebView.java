/*
 * Wraps every WebViewClient in a ReportingClient that tells the Listener first and then passes the
 * same callback on to the wrapped client. The constructor installs a wrapper with no inner client,
 * so reporting works even if no client is ever set. The listener is read each time a callback
 * fires, so it can be set or replaced at any time.
 */
package de.rennemex.mlfbase.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView that reports page starts, page finishes, main-page errors, downloads and links to
 * schemes other than http and https (mailto:, tel:, ...) to one Listener. A WebViewClient set by the screen does not
 * replace that reporting: it is wrapped, and gets each callback after the listener.
 */
public class AdvancedWebView extends WebView {

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);

        void onExternalPageRequest(String url);
    }

    private Listener listener;

    public AdvancedWebView(Context context) {
        this(context, null);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This goes through the overridden setWebViewClient, so the WebView starts with a
        // ReportingClient that has no inner client.
        setWebViewClient(null);
        // The lambda reads the listener field when a download starts, not when it is built, so a
        // listener set later still gets downloads.
        setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            if (listener != null) {
                listener.onDownloadRequested(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        });
    }

    /** The activity is the screen the listener belongs to; the listener is what gets the reports. */
    public void setListener(Activity activity, Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // Each call builds a new wrapper, so only the latest client is forwarded to. Passing null
        // leaves reporting without forwarding.
        super.setWebViewClient(new ReportingClient(client));
    }

    private class ReportingClient extends WebViewClient {

        private final WebViewClient client;

        ReportingClient(WebViewClient client) {
            this.client = client;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (listener != null) {
                listener.onPageStarted(url, favicon);
            }
            if (client != null) {
                client.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (listener != null) {
                listener.onPageFinished(url);
            }
            if (client != null) {
                client.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures reach the listener from this form; errors for images,
            // scripts and other subresources go only to the wrapped client.
            if (listener != null && request.isForMainFrame()) {
                listener.onPageError(error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
            }
            if (client != null) {
                client.onReceivedError(view, request, error);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This older form carries no frame information, so every error it receives is
            // reported.
            if (listener != null) {
                listener.onPageError(errorCode, description, failingUrl);
            }
            if (client != null) {
                client.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String scheme = Uri.parse(url).getScheme();
            // For example, "tel:123" has the scheme "tel" and is reported instead of loaded.
            // Returning true keeps the WebView from trying to load it. A URL with no scheme is not
            // caught here.
            if (scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
                if (listener != null) {
                    listener.onExternalPageRequest(url);
                }
                return true;
            }
            // For http and https the wrapped client decides. Without one, false lets the WebView
            // load the page itself.
            return client != null && client.shouldOverrideUrlLoading(view, url);
        }
    }
}
