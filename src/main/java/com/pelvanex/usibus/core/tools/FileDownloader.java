package com.pelvanex.usibus.core.tools;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvanex.usibus.core.Manager;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the URL in params[0] into the app directory under the name params[1]. Once the whole
 * file is written, it reports that name to Manager on the UI thread.
 */
public class FileDownloader extends AsyncTask<String, Integer, String> {

    private String destinationFolder = Manager.getInstance().getAppDirectory();
    private String destinationFileName = "file.tmp";

    @Override
    protected String doInBackground(String... params) {
        try {
            URL url = new URL(params[0]);
            // Kept in a field because onPostExecute reads it to tell Manager which file finished.
            destinationFileName = params[1];

            Log.i("DOWNLOAD", url.toString());

            URLConnection connection = url.openConnection();
            connection.connect();

            // this will be useful so that you can show a typical 0-100%
            // progress bar
            int lengthOfFile = connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream());
            OutputStream output = new FileOutputStream(destinationFolder + destinationFileName);

            byte data[] = new byte[1024];

            long total = 0;
            int count;

            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                publishProgress((int)(total*100/lengthOfFile));
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            return destinationFileName;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // doInBackground returns null when the download threw, and then nothing is reported.
        if (s != null) {
            Manager.getInstance().fileDownloadFinished(destinationFileName);
        }
    }
}
