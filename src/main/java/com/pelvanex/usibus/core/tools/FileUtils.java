/*
 * Copies a file byte by byte through buffered streams and reports success as a boolean instead of
 * throwing. moveFile builds on copyFile and deletes the source only after a successful copy.
 * isSDMounted reads the external storage state reported by Android.
 */
package com.pelvanex.usibus.core.tools;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {



    /**
     * Truncates and overwrites destination; returns true only if every byte was copied and both
     * streams then closed without an IOException, so an error on close turns a complete copy into
     * false.
     */
    public static boolean copyFile(File origFile,File destination) {
        BufferedInputStream in=null;
        BufferedOutputStream out=null;
        boolean copied = false;
        try {
            in = new BufferedInputStream(new FileInputStream(origFile));
            out = new BufferedOutputStream(new FileOutputStream( destination, false));

            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            copied = true;
        } catch (IOException e) {
            // the copy failed; the streams are still closed below
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                return (false);
            }
        }

        return (copied);
    }

    /**
     * Returns the result of delete after a good copy, so false can mean the copy exists but the
     * source is still there.
     */
    public static boolean moveFile(File origFile,File destination) {
        boolean result = copyFile(origFile, destination);
        if(result)
            return origFile.delete();
        return result;
    }


    public static boolean isSDMounted() {
        // Only the fully mounted state counts; a read-only mount gives false.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED )){
            return true;
        }
        return false;
    }
}
