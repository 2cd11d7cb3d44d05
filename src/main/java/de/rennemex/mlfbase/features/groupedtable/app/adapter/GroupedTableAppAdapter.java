/*
 * Lists the app entries of a grouped-table feature and, when one is tapped, opens it: the
 * installed app if it can be launched, otherwise a store page, a video link or a PDF. The
 * constructor loads the feature's items from the cache and drops those without a usable package
 * field. When an article number is passed, it opens that item at once and finishes the activity.
 * getView binds each row's text and sets a click listener that calls openLink. For HTTP PDF links,
 * openLink first asks for storage permission; PdfOpener then downloads and opens the file in the
 * background, and falls back to the web viewer if the download fails.
 */
package de.rennemex.mlfbase.features.groupedtable.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.gun0912.tedpermission.PermissionListener;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.CheckUtil;
import de.rennemex.mlfbase.utility.DrawableUtil;
import de.rennemex.mlfbase.utility.FileDownloadHelper;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PermissionUtils;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.widgets.NoDataFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupedTableAppAdapter extends BaseAdapter {
    Context mContext;
    String featureName;
    JsonArray items;
    /**
     * Holds the arrow of the most recently inflated row; it is tinted once when the row is
     * inflated and keeps that tint when the view is recycled.
     */
    private ImageView arrowImage;
    /**
     * Shown by PdfOpener before the download and hidden when it ends, or when starting it throws.
     */
    private ProgressBarHandler progressDialog;

    /**
     * Any exception while loading or filtering, including missing module config, becomes a
     * NoDataException, so callers handle only that one type.
     */
    public GroupedTableAppAdapter(Activity context, String featureName, String articleNumber) throws NoDataException {
        mContext = context;
        progressDialog = new ProgressBarHandler(this.mContext);
        try {
            this.featureName = featureName;
            items = CacheUtil.getFeature(Feature.GroupedTable_App, featureName);

            // The name of the package field comes from the feature's module config, not from the
            // items themselves.
            String packageField = PEConfigReader.getModuleByString(featureName).getString("AndroidAppPackageField");
            // If an item has no value in the package field, do not keep it in the list
            System.out.println("\n==> Iterator Example...");
            // Items are removed through the iterator so the JsonArray can be changed while it is
            // walked. A missing, JSON-null or non-string field throws, and the catch removes that
            // item. Values that are only whitespace are removed by the trim check.
            Iterator<JsonElement> iterator = items.iterator();
            while (iterator.hasNext()) {
                JsonElement e = iterator.next();
                try {
                    if (e.getAsJsonObject().get(packageField).getAsString().trim().equals("")) {
                        iterator.remove();
                    }
                } catch (Exception ex) {
                    iterator.remove();
                }
            }

            // With an article number, no list is shown: a matching item is opened and the hosting
            // activity finished; otherwise the wrapper is replaced by NoDataFragment.
            if (!TextUtils.isEmpty(articleNumber)) {
                JsonObject selItem = JsonUtils.findItemByArticleNumber(items, articleNumber);
                if (selItem != null) {
                    openLink(selItem);
                    ((Activity) mContext).finish();
                } else {
                    ((Activity) mContext).getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
                }
            }

        } catch (Exception e) {
            throw new NoDataException();
        }
    }


    @Override
    public int getCount() {
        // The count is taken after filtering, so row positions index the remaining items.
        return items.size() > 0 ? items.size() : 0;
    }

    public String getTag(int pos) {
        return PEConfigReader.firstLevelModulesWithTableIcons.get(pos);
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder vh = null;
        // Only a freshly inflated row gets a ViewHolder and the accessory-color tint; a recycled
        // row gets its holder back from the view tag.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.activity_groupedtabledetails_rowlayout, viewGroup, false);
            vh = new ViewHolder();
            vh.textView = view.findViewById(R.id.mainText);
            view.setTag(vh);
            arrowImage = view.findViewById(R.id.image1);
            arrowImage.setColorFilter(PEConfigReader.getModule(Feature.App).getColorAsInt("ListItemAccessoryColor"), PorterDuff.Mode.MULTIPLY);
        } else {
            vh = (ViewHolder) view.getTag();
        }
        DrawableUtil.processTableItemsTextColor(view);
        // The text field name is read from module config. Rows without that field get an empty
        // string, so a recycled row does not keep its old label.
        if (items.get(i).getAsJsonObject().has(PEConfigReader.getModuleByString(featureName).getString("ItemTextField"))) {
            vh.textView.setText(items.get(i).getAsJsonObject().get(PEConfigReader.getModuleByString(featureName).getString("ItemTextField")).getAsString());
        } else {
            vh.textView.setText("");
        }
        // The listener is replaced on every bind, so a recycled view opens the item at its current
        // position.
        view.setOnClickListener(getOnclickListener(i));
        return view;
    }

    private View.OnClickListener getOnclickListener(final int pos) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(items.get(pos).getAsJsonObject());
            }
        };
    }


    /**
     * Tries, in order: a launchable installed package, an HTTP PDF link, a video link, and finally
     * a store page for the value as a package name. A missing or empty field does nothing.
     */
    private void openLink(JsonObject item) {
        if (item == null) return;
        String itemLinkField = "";
        if (item.has(PEConfigReader.getModuleByString(featureName).getString("AndroidAppPackageField"))) {
            itemLinkField = item.get(PEConfigReader.getModuleByString(featureName).getString("AndroidAppPackageField")).getAsString();
        }

        if (!TextUtils.isEmpty(itemLinkField)) {
            Intent i;
            // First open app if installed.
            PackageManager manager = mContext.getPackageManager();
            // Returns null when no launchable activity exists for that package, which moves on to
            // treating the value as a link.
            i = manager.getLaunchIntentForPackage(itemLinkField);
            if (i != null) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
                return;
            }

            // If the app is not installed, open the link instead
            String itemField = itemLinkField.toLowerCase();
            try {
                if (itemField.startsWith("http") && itemField.endsWith(".pdf")) {
                    // If a local PDF viewer exists, the file is downloaded and opened once write
                    // permission is granted; otherwise the URL goes to the Google Docs viewer
                    // intent below.
                    if (CheckUtil.canDisplayPdf(mContext)) {
                        final String pdfUrl = itemLinkField;
                        PermissionListener permissionListener = new PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                try {
                                    // Started from the grant callback, so the download begins only
                                    // after storage can be written.
                                    new PdfOpener(pdfUrl).execute();
                                } catch (Exception e) {
                                    progressDialog.hide();
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                                // A denied permission shows a toast and closes the hosting
                                // activity.
                                Toast.makeText(mContext, R.string.permissions_denied_toast_text, Toast.LENGTH_SHORT).show();
                                ((Activity) mContext).finish();
                            }
                        };

                        PermissionUtils.checkWriteExternalStoragePermission(mContext, permissionListener);
                        // The result comes later through the permission listener, so the shared
                        // launch code at the end is skipped here.
                        return;
                    } else {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/gview?embedded=true&url=" + itemLinkField));
                    }
                } else if (itemField.contains("www.youtube.com")){
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(itemLinkField));
                } else {
                    i = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(("market://details?id=" + itemLinkField)));
                    // Started inside the try, so that a device without a store app gets the web
                    // store page below.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(i);
                    return;
                }
            } catch (Exception e) {
                // The web store URL is built only for values that are neither PDF nor video links;
                // those keep the intent set in the try.
                if (!itemField.endsWith(".pdf") && !itemField.contains("www.youtube.com")) {
                    i = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(("http://play.google.com/store/apps/details?id=" + itemLinkField)));
                }
            }

            // Shared launch for the Docs viewer, video and web store intents; NEW_TASK is added
            // because mContext is used to start them.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(i);
        }
    }

    /**
     * Shows progress before the work, downloads and opens the PDF off the main thread, then hides
     * progress. A false result sends the URL to the Google Docs viewer.
     */
    private class PdfOpener extends AsyncTask<Void, Integer, Boolean> {
        private String url;

        public PdfOpener(String url) {
            this.url = url;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Any exception from downloading or opening becomes false, which onPostExecute turns
            // into the viewer fallback.
            boolean isSuccess = false;

            try {
                tryDownloadingAndOpenPDF(url);
                isSuccess = true;
            } catch (Exception e) {
            }

            return isSuccess;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            progressDialog.hide();

            if (!isSuccess) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/gview?embedded=true&url=" + url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
            }
        }
    }

    /**
     * Runs on PdfOpener's background thread. It throws when no file results, so doInBackground
     * reports failure.
     */
    private void tryDownloadingAndOpenPDF(String url) {
        FileDownloadHelper fdh = new FileDownloadHelper();
        File outputFile = fdh.tryDownloadingPDF(mContext, url);
        if (outputFile != null && outputFile.exists()) {
            android.content.Intent target = new android.content.Intent(android.content.Intent.ACTION_VIEW);
            // From Android N, file URIs may not be passed to other apps. So a content URI from the
            // FileProvider registered under the package name is used, and read access is granted
            // to every activity that can handle it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri con = FileProvider.getUriForFile(mContext, mContext.getPackageName(), outputFile);
                target.setAction(android.content.Intent.ACTION_VIEW);
                target.setDataAndType(con, "application/pdf");
                List<ResolveInfo> resInfoList = mContext.getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    mContext.grantUriPermission(packageName, con, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                mContext.startActivity(target);
            } else {
                // Before N, the file URI is passed directly without a MIME type.
                target.setData(Uri.fromFile(outputFile));
                target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(target);
            }
        } else {
            // onPostExecute then opens the URL in the Google Docs viewer instead.
            throw new IllegalStateException("PDF not downloaded: " + url);
        }
    }

    /**
     * Caches the row's text view, so findViewById runs only when the row is inflated.
     */
    public static class ViewHolder {
        public TextView textView;
    }
}
