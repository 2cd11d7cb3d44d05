/*
 * Shows a web page or PDF for a feature, taking the URL and title from intent extras or, when no
 * URL extra is given, from the feature's config module. onCreate checks connectivity first:
 * offline, it offers the network settings, and onActivityResult restarts the activity with the
 * same extras. Online, a PDF URL with an installed viewer goes through a storage permission check
 * to continueLoading, whose PdfOpener task downloads the file off the UI thread and opens it
 * externally; on failure runWebView takes over. shouldRunWebView is shared by that task and the UI
 * thread and decides back handling. MyChrome shows fullscreen page content over the window.
 */
package de.rennemex.mlfbase.features.webapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.AdvancedWebView;
import de.rennemex.mlfbase.utility.CheckUtil;
import de.rennemex.mlfbase.utility.FileDownloadHelper;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PermissionUtils;
import de.rennemex.mlfbase.utility.PushUtils;
import de.rennemex.mlfbase.utility.alert_dialog.AlertDialogHelper;
import de.rennemex.mlfbase.utility.alert_dialog.DialogResult;
import de.rennemex.mlfbase.utility.alert_dialog.DialogResultListener;
import de.rennemex.mlfbase.utility.config.AppConfig;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WebAppActivity extends BaseActivity implements AdvancedWebView.Listener {

    /**
     * Request code for the wireless settings screen; its result relaunches this activity.
     */
    public static final int REQUEST_CODE_NETWORK = 98745;
    /**
     * Request code for the external PDF viewer; its return closes this activity.
     */
    private static final int REQUEST_CODE_PDF_INTENT = 199;

    private AdvancedWebView webView;

    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;

    private String featureName;
    /**
     * True when no URL extra was passed; only then can the home and back keys go to the parent
     * activity.
     */
    private boolean isConfigModule;
    private boolean isGroupedTableListItem;
    private String origlUrl;
    /**
     * Starts empty, so the home button check fails until runWebView has loaded a page.
     */
    private String currentUrl = "";

    /**
     * Written by PdfOpener on its worker thread and read on the UI thread, hence volatile. True
     * means the web view is the active content.
     */
    private volatile boolean shouldRunWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webapp);

        boolean isOnline = NetworkStateUtil.isOnline(this);
        if(!isOnline) {
            // Runs only after a click, by which time alertDialog has been assigned below.
            DialogResultListener dialogResultListener = result -> {
                if (result == DialogResult.YES) {
                    startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), REQUEST_CODE_NETWORK);
                }
                alertDialog.dismiss();
                // After the settings, onActivityResult starts this screen again and closes this one.
                if (result != DialogResult.YES)
                    finish();
            };

            AppConfig appConfig = new AppConfig();
            alertDialog = AlertDialogHelper.createDialog(this, dialogResultListener, null, appConfig.getNoInternetBody(),
                    appConfig.getSettingsButtonText(), appConfig.getOkButtonText());
            alertDialog.show();

        } else {
            featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

            getActionBar().setDisplayHomeAsUpEnabled(true);

            // Read only by trackViewGA, which then adds the shown title to the tracked name.
            isGroupedTableListItem = PEConfigReader.getFeature(featureName) == Feature.GroupedTable_Web;

            webView = findViewById(R.id.webView);

            // An absent or empty URL extra makes the config module the source of both title and
            // URL.
            isConfigModule = TextUtils.isEmpty(getIntent().getStringExtra("URL"));

            String title = isConfigModule
                    ? PEConfigReader.getModuleByString(featureName).getString("Title")
                    : getIntent().getStringExtra("TITLE");

            origlUrl = isConfigModule
                    ? PEConfigReader.getModuleByString(featureName).getString("Url")
                    : getIntent().getStringExtra("URL");

            setTitle(title);

            // Without a URL or feature name there is nothing to show or track, so the activity
            // closes.
            if (TextUtils.isEmpty(origlUrl) || TextUtils.isEmpty(featureName)) {
                finish();
                return;
            }

            trackViewGA();

            // Stays true on the web view path; continueLoading clears it while a download runs.
            shouldRunWebView = true;

            // PDFs are downloaded and opened externally when a viewer is available
            if ((origlUrl.toLowerCase().contains("pdf=true") || origlUrl.toLowerCase().endsWith(".pdf")) && CheckUtil.canDisplayPdf(this)) {
                PermissionUtils.checkWriteExternalStoragePermission(this, new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        continueLoading();
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> arrayList) {
                        Toast.makeText(WebAppActivity.this, R.string.permissions_denied_toast_text, Toast.LENGTH_SHORT).show();
                        // Without storage permission the PDF cannot be saved, so the screen
                        // closes.
                        finish();
                    }
                });
            } else {
                runWebView(origlUrl);
            }
        }
    }

    private void continueLoading() {
        // Keeps origlUrl so a failed download can fall back to the web view with the same URL.
        final PdfOpener downloadTask = new PdfOpener(origlUrl);

        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(getString(R.string.file_is_loading));
        progressDialog.setIndeterminate(true);
        // Null formats hide the numeric and percent text, leaving only the spinner and the
        // message.
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgressPercentFormat(null);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        // Cancelling stops the task; a cancelled AsyncTask skips onPostExecute, so no web view
        // fallback runs.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadTask.cancel(true);
            }
        });

        // Cleared before the task starts so onBackPressed and a viewer result treat the download
        // path as active; doInBackground sets it again from the outcome.
        shouldRunWebView = false;

        // onPreExecute shows progressDialog, so the dialog must be built above before this call.
        downloadTask.execute();
    }

    private void runWebView(String url) {

        webView.setListener(this, this);

        // Returning false keeps link clicks inside this web view. After loadUrl this client is
        // replaced by the one below.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        webView.setWebChromeClient(new MyChrome());

        if (url.toLowerCase().endsWith("pdf=true") || url.toLowerCase().endsWith(".pdf")) {
            url = "https://docs.google.com/gview?embedded=true&url=" + url;
        }

        findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        webView.loadUrl(url);
        // Holds the wrapped URL, which onMenuItemSelected uses to recognise viewer pages.
        currentUrl = url;

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                // Posts to the UI thread before touching views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A page that finished on a bare .pdf URL, for example after following
                            // a link, is reloaded through the viewer. The prefix check keeps the
                            // wrapped URL, which also ends in .pdf, from being wrapped again.
                            if (url.toLowerCase().endsWith(".pdf") && !url.toLowerCase().startsWith("https://docs.google.com/gview?embedded=true&url=")) {
                                currentUrl = "https://docs.google.com/gview?embedded=true&url=" + url;
                                webView.loadUrl(currentUrl);
                            }

                            webView.setVisibility(View.VISIBLE);
                            PushUtils.startPushBroadcast(WebAppActivity.this);
                        } catch (Exception e) {
                            Logger.LogError(e.getMessage());
                        }

                        // Outside the try, so the progress bar hides even when the block above
                        // throws.
                        findViewById(R.id.progressBar1).setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @SuppressWarnings("NullableProblems")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PDF_INTENT) {
            if (!shouldRunWebView) {
                finish();
            }
        } else if (requestCode == REQUEST_CODE_NETWORK) {
            // Relaunches with the original extras; a missing URL extra again selects the config
            // module.
            Intent intentWebApp = new Intent(WebAppActivity.this, WebAppActivity.class);

            intentWebApp.putExtra("CALLER_FEATURENAME", getIntent().getStringExtra("CALLER_FEATURENAME"));
            intentWebApp.putExtra("TITLE", getIntent().getStringExtra("TITLE"));
            intentWebApp.putExtra("URL", getIntent().getStringExtra("URL"));
            startActivity(intentWebApp);
        }

        // Reached for every request code, so any returned result closes this instance.
        finish();
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(String url) {
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        // Clears the failed page before the dialog appears.
        if (webView != null)
            webView.loadUrl("about:blank");

        if (progressDialog != null) {
            progressDialog.hide();
            progressDialog.dismiss();
        }

        if (alertDialog != null)
            alertDialog.dismiss();

        // Rebuilds alertDialog in its online or offline variant.
        showErrorDialog();
    }

    @Override
    public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
    }

    @Override
    public void onExternalPageRequest(String url) {
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The home button goes to the parent activity only for config modules, after a page has
        // loaded, away from viewer pages and when a parent exists; otherwise default handling
        // applies.
        if (item.getItemId() == android.R.id.home && !TextUtils.isEmpty(currentUrl)
                && !currentUrl.toLowerCase().startsWith("https://docs.google.com/gview?embedded=true&url=") && isConfigModule
                && navigatetUp()) {
            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Returns false when no parent activity is declared, so callers fall back to default
     * behaviour.
     */
    private boolean navigatetUp() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (upIntent != null) {
            NavUtils.navigateUpTo(this, upIntent);
            return true;
        }

        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Tracks a view again each time the activity comes back to the front.
        trackViewGA();
    }

    private void trackViewGA() {
        ConfigModuleWrapper wrapper = new ConfigModuleWrapper(featureName);

        // Grouped items add the shown title: analytics title "News" with title "Item" gives "News
        // (Item)". Other items use the configured title.
        if (isGroupedTableListItem)
            GA.trackView(wrapper.getTitleAnalytics(), String.format("%s (%s)", wrapper.getTitleAnalytics(), getTitle()), getTitle().toString());
        else
            GA.trackView(wrapper.getTitleAnalytics(), wrapper.getTitleAnalytics(), wrapper.getTitle());
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window.
        if (progressDialog != null)
            progressDialog.dismiss();
        // Cleared so later callbacks such as onPageError skip the web view.
        webView = null;
        alertDialog = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the download dialog is showing.
        if (progressDialog != null && progressDialog.isShowing())
            return;

        // On the download path, or with no web history, back goes up for config modules or falls
        // to the default; otherwise it steps back in the page history.
        if (!shouldRunWebView || webView == null || !webView.canGoBack()) {
            if (isConfigModule && navigatetUp()) {
                return;
            } else {
                super.onBackPressed();
            }
        } else if (shouldRunWebView && webView != null && webView.canGoBack()) {
            webView.goBack();
        }
    }

    /**
     * Both variants show the no-internet text. Online gives a single OK button; offline adds a
     * settings button. Every answer closes the activity; the settings button once the settings
     * return, through onActivityResult.
     */
    public void showErrorDialog() {
        // Read once, so the meaning of the YES button matches the variant that was shown.
        final boolean isOnline = NetworkStateUtil.isOnline(this);

        DialogResultListener dialogResultListener = new DialogResultListener() {
            @Override
            public void dialogResult(DialogResult result) {
                if (result == DialogResult.YES) {
                    if (!isOnline) {
                        startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), REQUEST_CODE_NETWORK);
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        };

        AppConfig appConfig = new AppConfig();
        if (isOnline) {
            alertDialog = AlertDialogHelper.createDialog(this, dialogResultListener, null, appConfig.getNoInternetBody(),
                    appConfig.getOkButtonText(),
                    null);
        } else {
            alertDialog = AlertDialogHelper.createDialog(this, dialogResultListener, null, appConfig.getNoInternetBody(),
                    appConfig.getSettingsButtonText(), appConfig.getOkButtonText());
        }

        if (alertDialog != null)
            alertDialog.show();
    }

    /**
     * Runs on PdfOpener's worker thread. Any failure, including the throw below or an exception
     * from starting the viewer, propagates to doInBackground.
     */
    private void tryDownloadingAndOpenPDF(String url) {
        FileDownloadHelper helper = new FileDownloadHelper();
        File file = helper.tryDownloadingPDF(this, url);

        if (file != null && file.exists()) {
            Context mainContext = App.getInstance();

            // On Android N and later a FileProvider content URI is passed instead of a file URI,
            // with the package name as the provider authority.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri pdfUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName(), file);
                Intent pdfIntent = new Intent(Intent.ACTION_VIEW, pdfUri);
                pdfIntent.setDataAndType(pdfUri, "application/pdf");

                List<ResolveInfo> resInfoList = mainContext.getPackageManager().
                        queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);

                // Grants read access to every app that can handle the intent, because whichever
                // one opens it must read the content URI.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    mainContext.grantUriPermission(packageName, pdfUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                startActivityForResult(pdfIntent, REQUEST_CODE_PDF_INTENT);
            } else {
                // Older versions take the file URI directly.
                Intent pdfIntent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));

                startActivityForResult(pdfIntent, REQUEST_CODE_PDF_INTENT);
            }
        } else {
            // PdfOpener then shows the URL in the web view instead.
            throw new IllegalStateException("PDF not downloaded: " + url);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is null when onCreate took the offline path.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (webView != null)
            webView.restoreState(savedInstanceState);
    }

    private class PdfOpener extends AsyncTask<Void, Integer, Boolean> {

        private String url;
        public PdfOpener(String url) {
            this.url = url;
        }

        /**
         * Returns true when the PDF was handed to a viewer. shouldRunWebView becomes true only on
         * failure, so the web view takes over.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean failed = true;

            try {
                tryDownloadingAndOpenPDF(url);
                failed = false;
            } catch (Exception e) {
            }

            shouldRunWebView = failed;

            return !failed;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A screen destroyed meanwhile (e.g. rotated) has closed the dialog and has no web view.
            if (isDestroyed())
                return;
            progressDialog.dismiss();

            // On failure the same URL loads in the web view, and runWebView wraps a .pdf ending in
            // the viewer.
            if (!result)
                runWebView(url);
        }
    }



    /**
     * Shows a page's fullscreen view, such as video, over the whole window and restores the
     * previous UI flags and orientation when it hides.
     */
    private class MyChrome extends WebChromeClient {
        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;
        protected FrameLayout mFullscreenContainer;
        private int mOriginalSystemUiVisibility;
        private int mOriginalOrientation;
        MyChrome() {
        }

        /**
         * Returns the bundled poster only while a fullscreen view is showing, otherwise null.
         */
        public Bitmap getDefaultVideoPoster() {
            if (mCustomView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.video_poster);
        }

        /**
         * Removes the view, restores the saved flags and orientation, then notifies the callback
         * that the view is hidden.
         */
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            setRequestedOrientation(this.mOriginalOrientation);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second request while one view is showing hides the current view instead of
            // stacking another.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = view;
            // Saved so onHideCustomView can restore them.
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = getRequestedOrientation();
            this.mCustomViewCallback = callback;
            ((FrameLayout) getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Immersive flags hide the status and navigation bars and lay content out behind them.
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

}
