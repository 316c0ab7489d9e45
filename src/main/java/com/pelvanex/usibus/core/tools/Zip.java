/*
 * Extracts every entry of the archive at path plus zipname into path, recreating its folder
 * entries as directories and skipping any entry whose resolved location falls outside path.
 * Returns true once the archive is read to its end and false after any IOException.
 */
package com.pelvanex.usibus.core.tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Zip {
	
    
    /**
     * path is joined to names by plain concatenation, so it must end with a separator, e.g.
     * "/data/app/" + "a.zip".
     */
    public static boolean unpackZip(String path, String zipname) {
    	
        InputStream is ;
        ZipInputStream zis;
        int BUFFER = 1024;
        try {
            String filename;
            is = new FileInputStream(path + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[BUFFER];
            int count;
            // The canonical form resolves ".." and links; with base "/data/app", an entry "../x"
            // resolves to "/data/x", fails the prefix check and is skipped.
            String basePath = new File(path).getCanonicalPath();

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();

                // skip entries that would be written outside the target folder
                if (!new File(path + filename).getCanonicalPath().startsWith(basePath + File.separator)) {
                    zis.closeEntry();
                    continue;
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    File fmd = new File(path + filename);
                    fmd.mkdirs();
                    continue;
                }

                // Overwrites an existing file; its parent folder must already exist, otherwise
                // this throws and the whole unpack returns false.
                FileOutputStream fout = new FileOutputStream(path + filename);

                // read returns -1 at the end of the current entry, not of the archive, so this
                // loop copies exactly one entry.
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }
            zis.close();
            return true;
        } catch(IOException e) {
        	e.printStackTrace();
        }
        
        return false;
    }

}
