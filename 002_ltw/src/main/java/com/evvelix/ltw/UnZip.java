/*
 * Extracts the file entries of a zip archive into a destination folder, recreating their relative
 * paths and creating parent directories as needed. Any exception stops extraction, prints a stack
 * trace and leaves already written files in place.
 */
package com.evvelix.ltw;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZip{
    /**
     * Size in bytes of both the read buffer and the output stream buffer.
     */
    private final int BUFFER = 2048;

    public void unzip(File archive, File destinationFolder){

        ZipInputStream zis = null;
        try{
            BufferedOutputStream dest = null;
            FileInputStream fis = new FileInputStream(archive);
            zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry = null;
            // Directory entries are skipped because each file's parent directories are created
            // when that file is written.
            while((entry = zis.getNextEntry()) != null){
                if(entry.isDirectory())
                    continue;

                int count;
                byte data[] = new byte[BUFFER];

                // Built from the canonical destination path, so the containment check below
                // compares canonical forms on both sides.
                File destFile = new File(destinationFolder.getCanonicalPath()+File.separator+entry.getName());
                // skip entries that would land outside the destination folder
                if(!destFile.getCanonicalPath().startsWith(destinationFolder.getCanonicalPath()+File.separator))
                    continue;
                if(!destFile.getParentFile().exists())
                    destFile.getParentFile().mkdirs();

                if(!destFile.isDirectory()){
                    FileOutputStream fos = new FileOutputStream(destFile);
                    dest = new BufferedOutputStream(fos, BUFFER);
                    try{
                        // Reads the current entry until it reports end of data, then moves on to
                        // the next entry.
                        while((count = zis.read(data, 0, BUFFER)) != -1)
                            dest.write(data, 0, count);

                        dest.flush();
                    }finally{
                        dest.close();
                    }
                }
            }
        }catch(Exception e){
            // Entries after the failing one are not processed; the zip stream is still closed in
            // finally, and any error during close is ignored.
            e.printStackTrace();
        }finally{
            try{
                if(zis != null)
                    zis.close();
            }catch(Exception e){
            }
        }
    }

    /**
     * Extracts EvveLixNew.war from the working directory into a zip2 folder there.
     */
    public static void main(String[] args){
        new UnZip().unzip(new File("EvveLixNew.war"), new File("zip2"));
    }
}
