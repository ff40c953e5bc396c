package com.evvelix.aspect;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

//writes the chunks of calls with execution data of each thread to a temp file of that thread.
//All the chunks of a thread go through one ObjectOutputStream, so that JoinPointMap.writeToFile
//can read them back through one ObjectInputStream.
public class TempFileWriter {
    //ThreadDetails to the temp File of the thread
    private static HashMap tempFiles = new HashMap();

    //ThreadDetails to the open ObjectOutputStream of the temp file of the thread
    private static HashMap streams = new HashMap();

    //appends the chunk of calls to the temp file of the thread
    static synchronized void writeChunk(ThreadDetails threadDetails, ArrayList chunk) {
        try {
            ObjectOutputStream oos = (ObjectOutputStream) streams.get(threadDetails);
            if (oos == null) {
                File tempFile = File.createTempFile("evvelix_", "." + JoinPointMap.TRACE_FILE_EXTENSION);
                tempFile.deleteOnExit();
                oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
                tempFiles.put(threadDetails, tempFile);
                streams.put(threadDetails, oos);
            }
            oos.writeObject(chunk);
            oos.flush();
        }
        catch (IOException e) {
            System.out.println("Exception while writing " + chunk.size() + " calls to the temp file");
            e.printStackTrace();
        }
    }

    //closes the temp file of the thread so that it can be read and returns it
    public static synchronized File getTempFile(ThreadDetails threadDetails) {
        close((ObjectOutputStream) streams.remove(threadDetails));
        return (File) tempFiles.remove(threadDetails);
    }

    //closes and deletes all the temp files
    public static synchronized void clear() {
        Iterator itr = streams.values().iterator();
        while (itr.hasNext()) {
            close((ObjectOutputStream) itr.next());
        }
        itr = tempFiles.values().iterator();
        while (itr.hasNext()) {
            ((File) itr.next()).delete();
        }
        streams.clear();
        tempFiles.clear();
    }

    private static void close(ObjectOutputStream oos) {
        try {
            if (oos != null) {
                oos.close();
            }
        }
        catch (IOException e) {
        }
    }
}
