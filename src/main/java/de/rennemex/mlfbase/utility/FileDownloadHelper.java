/*
 * Downloads a file from a URL into the public Downloads directory, then broadcasts it so the media
 * scanner indexes it. tryDownloadingPDF creates the directory if needed, calls downloadFile, and
 * registers the file only when a File came back. Failures are logged and reported as null rather
 * than thrown.
 */
package de.rennemex.mlfbase.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;

import de.rennemex.mlfbase.service.tasks.helper.RequestHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

public class FileDownloadHelper {

    /**
     * Prefix for Google Docs' embedded viewer; the document URL is appended after "url=".
     */
    public static final String PDF_GOOGLE_DOCS_URL = "https://docs.google.com/gview?embedded=true&url=";

    public FileDownloadHelper() {
    }

    /**
     * Returns the saved file, or null if the download failed; a caller must check for null.
     */
    public File tryDownloadingPDF(Context context, String url) {

        File directory = new File(getDirectoryDownload());
        if (!directory.exists()) {
            // mkdir creates only the last level of the path, and its result is not checked; a
            // failure here shows up later as an exception during the write.
            directory.mkdir();
        }
        File downloadedFile = downloadFile(url);
        if (downloadedFile != null) {
            //makes the file known to the media scanner
            registerDownloadedFile(context, downloadedFile);
        } else {
            Logger.LogDebug("Error in tryDownloadingPDF(); url:" + url);
        }
        return downloadedFile;
    }

    private void registerDownloadedFile(Context context, File downloadedFile) {
        // On KitKat and above a scan-file broadcast for the single file is sent; older versions
        // get ACTION_MEDIA_MOUNTED with the file's URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(downloadedFile)));
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(downloadedFile)));
        }
    }

    /**
     * Returns null when there is no response, when the message is not "OK" and the code is not
     * 200, or when the download fails. The file name is the last path segment of the response's request URL. An existing file
     * with that name is overwritten.
     */
    private File downloadFile(String url) {
        File downloadedFile = null;
        try {

            Response response = RequestHelper.getInstance().getResponseFromUrl(url);
            if (response == null) {
                return null;
            } else if (!(response.message().equalsIgnoreCase("OK") || response.code() == 200)) {
                return null;
            }
            String fileName = null;
            try {
                Uri uri = Uri.parse(response.request().url().toString());
                // File.getName keeps only the text after the last '/' of the full URL string.
                fileName = new File(uri + "").getName();
            } catch (Exception e) {
                Logger.LogError("Cannot be parsed: " + response.request().url());
            }
            if(fileName == null) {
                Logger.LogError("downloadFile(): fileName is null:");
                return null;
            }
            downloadedFile = new File(getDirectoryDownload(), fileName);
            // try-with-resources closes both streams, even when reading or writing throws.
            try (InputStream is = response.body().byteStream();
                 OutputStream output = new FileOutputStream(downloadedFile)) {
                // Copies in 32 KB chunks until read returns -1 at end of stream.
                byte data[] = new byte[32768];
                int count;
                while ((count = is.read(data)) > 0) {
                    output.write(data, 0, count);
                }
            }

        } catch (IOException e) {
            Logger.LogError(e.getMessage());
            // Any failure discards the File reference, so callers never receive a file that may be
            // only partly written.
            downloadedFile = null;
        } catch (Exception e) {
            Logger.LogError(e.getMessage());
            downloadedFile = null;
        }

        return downloadedFile;
    }

    @NonNull
    private String getDirectoryDownload() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
    }

}
