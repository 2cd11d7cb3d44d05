package de.rennemex.mlfbase.persistance;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import de.rennemex.mlfbase.App;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Contains the helper methods for file persist and retrieve.
 */
public class FilePersister {

    /**
     * Singleton instance of <code>FilePersister</code>
     */
    static FilePersister instance;

    private String cacheDir;

    public static FilePersister getInstance() {
        if (instance == null) {
            instance = new FilePersister();
        }
        // cacheDir is recomputed on every call, not only when the singleton is created, from the
        // external storage root plus "/Android/data/" and the package name.
        instance.cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + App.getInstance().getApplicationContext().getPackageName();
        return instance;

    }

    /**
     * persists a file with string content
     *
     * @param content  String persists a file with string content
     * @param fileName String - file name, in the internal storage
     */
    public void persistString(String content, String fileName) {
        // MODE_PRIVATE replaces any existing content of the file. The file goes to the app's
        // internal storage, not to cacheDir.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(App.getInstance().getApplicationContext().openFileOutput(fileName, Context.MODE_PRIVATE))) {
            outputStreamWriter.write(content);
            outputStreamWriter.flush();
        } catch (IOException e) {
            // A failed write is only logged, so the caller cannot tell whether the content was
            // stored.
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Reads a previous persisted string from the file.
     *
     * @param fileName String - file name, in the internal storage
     * @return <code>null</code> if an error or when the file does not exists
     */
    public String readString(String fileName) {
        // Stays null when the file is missing or reading fails, and that null is returned.
        String ret = null;
        try {
            InputStream inputStream = App.getInstance().getApplicationContext().openFileInput(fileName);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                char[] buffer = new char[8192];
                int count;
                StringBuilder stringBuilder = new StringBuilder();

                // Read in blocks, so line terminators come back as they were stored.
                while ((count = bufferedReader.read(buffer)) != -1) {
                    stringBuilder.append(buffer, 0, count);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e(App.LOGTAG, "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e(App.LOGTAG, "Can not read file: " + e.toString());
        }

        return ret;
    }
}
