package com.evvelix.aspect;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class JoinPointMap {
    public static int MAX_JPS_IN_MEMORY = 500;
    
    public static final String NODE_AGENT_PORT_VM_ARG = "com.evvelix.agent.port";   
    public static final String REMOVE_LOOP_CALLS_VM_ARG = "com.evvelix.remove.loop.calls";
    public static final String MAX_CALLS_IN_MEMORY_VM_ARG = "com.evvelix.max.calls.in.memory";
    public static final String TRACE_FILE_EXTENSION = "ser";
    public static final String MODEL_FILE_EXTENSION = "mnj";

    //all the joinpoints are stored in this hashmap. The keys of this map are ThreadDetails
    //Objects and the values are JoinPointList objects which will contain the joinpoints of 
    //the particular thread.
    private static HashMap joinPointMap = new HashMap();

    //weak identity map containing all active statements and their sql statements
    private static Map statementSqlMap = new WeakIdentityHashMap();

    //contains {key:prepared statement, value:map of thread id to the map of parameter index to parameter value}
    private static Map preparedStatementParametersMap = new WeakIdentityHashMap();

    // this indicates whether joinpoints should be added to joinPointMap or not
    // if this is false recordjoinpoint will return without adding anything
    private static boolean addJoinPoint = false;

    //this indicates whether loop calls should be removed from the sequence diagram or not.
    private static boolean removeLoopCalls = true;

    //if this is true getJPIndex will consider synchronization while returning an index
    private static boolean syncNodes = false;

    //this is used along with jpIndex as the base for new indexes when the agent is deployed for multiple nodes
    private static long syncTime;

    //this index will uniquely identify each joinpoint intercepted. This contains the index value of the last
    //recorded joinpoint
    private static long jpIndex = 1;

    //this is the counter which will be used in the filename of the trace file to uniquely identify the trace files.
    public static long traceFileCounter = 1;

    //This list will be used to store the merged scenario
    private static ArrayList mergedJoinPointList = new ArrayList();

    public static synchronized long getJPIndex() {
        if (syncNodes) {
            long tempJPIndex = getCurrentTime() - syncTime;
            while (tempJPIndex <= jpIndex) {
                try {
                    Thread.sleep(1);
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                tempJPIndex = getCurrentTime() - syncTime;
            }
            jpIndex = tempJPIndex;
            return jpIndex;
        }
        jpIndex++;
        return jpIndex;
    }

    //returns the current time. If JRE 1.5 or above is used returns the nanotime.
    //otherwise returns the currentTimeMillis
    private static long getCurrentTime() {
        return jre1_5OrAbove?System.nanoTime():System.currentTimeMillis();
    }

    private static boolean jre1_5OrAbove = true;
    static {
        //code to check if JRE 1.5 or above.
        try {
            System.class.getMethod("nanoTime");
        }
        catch (Exception e) {
            jre1_5OrAbove = false;
        }

        //check if the removeLoopCall property is set
        String removeLoopCalls = System.getProperty(REMOVE_LOOP_CALLS_VM_ARG);
        if (removeLoopCalls != null && removeLoopCalls.length() > 0) {
            try {
                if ("false".equals(removeLoopCalls)) {
                    JoinPointMap.removeLoopCalls = false;
                }
            }
            catch (Exception e) {
            }
        }

        //checking if the max_calls_in_memory property is set
        String maxCallsInMemory = System.getProperty(MAX_CALLS_IN_MEMORY_VM_ARG);
        if (maxCallsInMemory != null && maxCallsInMemory.length() > 0) {
            int jpsInmemory = -1;
            try {
                jpsInmemory = Integer.parseInt(maxCallsInMemory);
            }
            catch (Exception e) {
            }
            if (jpsInmemory > 0) {
                MAX_JPS_IN_MEMORY = jpsInmemory;
            }
        }
    }

    //to track synchronization of multiple agents to run at a time
    public static void initSyncTime() {
        syncNodes = true;
        syncTime = getCurrentTime();
    }

    //returns a String of the format <thread id>::<thread name> for the current thread
    static final String getCurrentThreadIdName() {
        Thread thisThread = Thread.currentThread();
        int id = System.identityHashCode(thisThread);
        String name = thisThread.getName();
        return id + "::" + name;
    }

    //returns the threadId of the current thread
    static String getCurrentThreadId() {
        return System.identityHashCode(Thread.currentThread()) + "";
    }

    public static void addToMergedJPList(ISequenceJoinPoint jp) {
        mergedJoinPointList.add(jp);
    }

    //removes the loop calls which were removed from the list of their thread from the merged list
    static void removeFromMergedJPList(List jps) {
        for (int i = 0; i < jps.size(); i++) {
            for (int j = mergedJoinPointList.size() - 1; j >= 0; j--) {
                if (mergedJoinPointList.get(j) == jps.get(i)) {
                    mergedJoinPointList.remove(j);
                    break;
                }
            }
        }
    }

    //returns the jp list from joinPointMap based on the current thread
    static JoinPointList getJoinPointList() {
        Thread thisThread = Thread.currentThread();
        return getJoinPointList(System.identityHashCode(thisThread), thisThread.getName());
    }

    //returns the jp list from joinPointMap based on the threadId
    static JoinPointList getJoinPointList(int threadId, String threadName) {
        ThreadDetails threadDetails = new ThreadDetails(threadId, threadName);
        JoinPointList jpList = (JoinPointList) joinPointMap.get(threadDetails);
        if (jpList == null) {
            jpList = new JoinPointList(threadDetails);
            joinPointMap.put(threadDetails, jpList);
        }
        return jpList;
    }

    //return true if joinpoints are being recorded to the joinPointMap, otherwise returns false;
    public static boolean getAddJoinPoint() {
        return addJoinPoint;
    }

    //sets the addJoinPoint field
    public static void setAddJoinPoint(boolean addJoinPoint) {
        JoinPointMap.addJoinPoint = addJoinPoint;
    }

    //returns the removeLoopCalls flag indicating whether loop calls should be removed or not
    public static boolean getRemoveLoopCalls() {
        return removeLoopCalls;
    }

    //sets the removeLoopCalls flag indicating whether loop calls should be removed or not
    public static void setRemoveLoopCalls(boolean removeLoopCalls) {
        JoinPointMap.removeLoopCalls = removeLoopCalls;
    }

    //writes all the joinpoints in the joinPointMap to a file.
    //@param fileName - this fileName will be included in the file name of the trace file
    //@return - array of pairs containing the file name in the first element
    //and the number of calls in the file in the second element
    public static String[][] writeToFile(String fileName) {
        Set keySet = joinPointMap.keySet();
        //check if the map is empty
        if (keySet.isEmpty()) {
            System.out.println("No calls were captured. Check if the application was properly instrumented.");
            return null;
        }

        ArrayList filePaths = new ArrayList();
        Iterator itr = keySet.iterator();
        boolean hasReturnCalls = false;
        while (itr.hasNext()) {
            ThreadDetails threadDetails = (ThreadDetails) itr.next();
            JoinPointList threadJPList = (JoinPointList) joinPointMap.get(threadDetails);

            //if list is not null and has one or more elements then the calls are written to the file
            if (threadJPList == null || threadJPList.getJpList().size() == 0) {
                continue;
            }
            ArrayList jpList = threadJPList.getJpList();
            if (jpList.get(0) instanceof ISequenceDataJoinPoint) {
                hasReturnCalls = true;
            }
            //build the file name for this thread and write the  calls to the file
            if (hasReturnCalls) {
                //write the last data chunks in the joinpoint list to the temp file
                threadJPList.writeLastChunk();
            }
            
            String threadFileName = fileName + "_" + makeValidFileName(threadDetails.getThreadName());
            //added for SDI apps
            if (syncNodes) {
                File threadFile = new File(threadFileName);
                threadFileName = new File(threadFile.getParentFile(), getLocalHostName() + threadFile.getName()).getPath();
            }
            //make sure a file with the same name does'nt already exist
            while (new File(threadFileName + "." + TRACE_FILE_EXTENSION).exists()) {
                threadFileName = threadFileName + "_1";
            }
            String traceFileName = threadFileName + "." + TRACE_FILE_EXTENSION;
            if (hasReturnCalls) {
                //get the tempFile containing all the data
                File tempFile = TempFileWriter.getTempFile(threadDetails);
                ObjectOutputStream oos = null;
                ObjectInputStream ois = null;
                try {
                    oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(traceFileName)));
                    //read the chunks in the temp file one by one, update them with end times
                    //and write them to the trace file
                    ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
                    int jpTotalCount = 0;
                    while (true) {
                        //we know that the last chunk size could be less than the given size
                        if (jpTotalCount >= jpList.size()) {
                            break;
                        }
                        ArrayList chunk = (ArrayList) ois.readObject();
                        for (int i = 0; i < chunk.size(); i++) {
                            SequenceDataJoinPoint jp = (SequenceDataJoinPoint) chunk.get(i);
                            //if jp is not a return call then read the original jp and check if endtime has been set
                            if (!jp.isReturnCall() && jp.getEndTime() == 0) {
                                ISequenceJoinPoint original = threadJPList.get(jpTotalCount + i);
                                if (original.getEndTime() != 0) {
                                    jp.setEndTime(original.getEndTime());
                                }
                                //also copy the jp reference to a return call in case of recursion
                                if (jp.getMatchingJoinPoint() == null && original.getMatchingJoinPoint() != null) {
                                    jp.setMatchingJoinPoint(original.getMatchingJoinPoint());
                                }
                            }

                        }

                        jpTotalCount = jpTotalCount + chunk.size();

                        oos.writeObject(chunk);
                    }
                    ois.close();
                    oos.close();

                }
                catch (Exception e) {
                    e.printStackTrace();
                    //this thread's trace file is missing or cut short, so it is not listed
                    continue;
                }
                finally {
                    try {
                        if (ois != null) {
                            ois.close();
                        }
                        if (oos != null) {
                            oos.close();
                        }
                        tempFile.delete();
                    }
                    catch (Exception e) {}
                }
            }

            else {
                writeToFile(traceFileName, jpList);
            }
            System.out.println("*** Wrote " + jpList.size() + " calls to " + traceFileName);
            filePaths.add(new String[] {traceFileName, jpList.size() + ""});
        }

        //build the name of the file holding the calls of all threads
        String allThreadsName = fileName + "_" + "AllThreads";
        while (new File(allThreadsName + "." + TRACE_FILE_EXTENSION).exists()) {
            allThreadsName = allThreadsName + "_1";
        }
        String allThreadsFileName = allThreadsName + "." + TRACE_FILE_EXTENSION;
        //first check if this list has anything in it
        if (keySet.size() > 1 && mergedJoinPointList.size() > 0) {
            //now we have only to create the file in which we are going to write it
            writeToFile(allThreadsFileName, mergedJoinPointList);
            //add this to the pathlist
            filePaths.add(new String[] {allThreadsFileName, mergedJoinPointList.size() + ""});
        }

        else if (hasReturnCalls && keySet.size() > 1) {
            String[] filePathsArray = new String[filePaths.size()];
            int index = 0;
            int jpCount = 0;
            Iterator iter = filePaths.iterator();
            while (iter.hasNext()) {
                String[] filePath = (String[]) iter.next();
                filePathsArray[index++] = filePath[0];
                try {
                    jpCount = jpCount + Integer.parseInt(filePath[1]);
                }
                catch (NumberFormatException ee) {
                }
            }
            //do the merging here which will lead to a single file.
            try {
                mergeFiles(filePathsArray, allThreadsFileName);
            }
            catch (Throwable e) {
                System.out.println("Exception while merging the trace files");e.printStackTrace();
            }
            filePaths.add(new String[] {allThreadsFileName, jpCount + ""});
        }


        String[][] fileNames = new String[filePaths.size()][2];
        int index = 0;
        itr = filePaths.iterator();
        while (itr.hasNext()) {
            String[] filePath = (String[]) itr.next();
            fileNames[index][0] = filePath[0];
            fileNames[index][1] = filePath[1];
            index++;
        }
        return fileNames;
    }

    /**
     *returns the host name of this node followed by '_', or an empty string if it cannot be found.
     *@return host name of the node 
     */
    private static String getLocalHostName() {
        String hostName = "";
        try {
            hostName = InetAddress.getLocalHost().getHostName() + "_";
        }
        catch (UnknownHostException e) {
            //do nothing
        }

        return hostName;

    }

    //writes the given arraylist to a file
    static void writeToFile(String fileName, ArrayList jpList) {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
            oos.writeObject(jpList);
            oos.flush();
        }
        catch (Exception e) {
            System.out.println("Exception while writing file " + fileName + " with " + jpList.size() + " calls.");
            e.printStackTrace();
        }
        finally {
            try {
                if (oos != null) {
                    oos.close();
                }
            }
            catch (Exception e) {}
        }
    }


    //reads and loads the given trace file into the memory and return the arraylist
    public static ArrayList loadTraceFile(String path) {
        ArrayList jps = new ArrayList();
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(path)));
            while (true) {

                //read the arraylist and loop through to add all the elements
                ArrayList tempList = (ArrayList) ois.readObject();
                jps.addAll(tempList);
            }
        }
        catch (EOFException e) {
            //do nothing
        }
        catch (Exception e) {
            //the calls read so far are returned
            e.printStackTrace();
        }
        finally {
            if (ois != null) {
                try {
                    ois.close();
                }
                catch (IOException iox) {
                    //ignore
                }
            }
        }

        return jps;
    }


    //checks if the joinPointMap is empty or not
    public static boolean isEmpty() {
        boolean isEmpty = true;
        Set keySet = joinPointMap.keySet();
        if (!keySet.isEmpty()) {
            Iterator itr = keySet.iterator();
            while (itr.hasNext()) {
                ThreadDetails threadDetails = (ThreadDetails) itr.next();
                JoinPointList threadJPList = (JoinPointList) joinPointMap.get(threadDetails);
                if (threadJPList != null && (!threadJPList.isEmpty())) {
                    isEmpty = false;
                    break;
                }
            }
        }
        return isEmpty;
    }

    //removes all the joinpoints in the joinPointMap
    public static void clear() {
        Iterator iter = joinPointMap.keySet().iterator();
        while (iter.hasNext()) {
            ThreadDetails tDetails = (ThreadDetails) iter.next();
            ((JoinPointList) joinPointMap.get(tDetails)).clear();
            Iterator itr = preparedStatementParametersMap.values().iterator();
            while (itr.hasNext()) {
                Map threadMap = (HashMap) itr.next();
                threadMap.remove(tDetails.getThreadId() + "");
            }
        }
        joinPointMap.clear();
        mergedJoinPointList.clear();
        UnReturnedCallStack.clear();
        TempFileWriter.clear();
    }

    //removes all the occurencies of a character in a stringbuffer
    private static StringBuffer removeInvalidChar(StringBuffer fName, char c) {
        while (true) {
            int index = (new String(fName)).indexOf(c);
            if (index == -1) {
                break;
            }
            fName.deleteCharAt(index);
        }
        return fName;
    }

    //makes a string which is suitable to be made as a file name
    static String makeValidFileName(String fileName) {
        StringBuffer buff = new StringBuffer(fileName);
        char[] invalidChars = new char[] {'/', '\\', ':', '*', '?', '"', '<', '>', '|', ' '};
        for (int i = 0; i < invalidChars.length; i++) {
            buff = removeInvalidChar(buff, invalidChars[i]);
        }

        //need to also reduce the file length if it is more than 200
        if (buff.length() > 200) {
            return buff.substring(0, 200);
        }

        return buff.toString();
    }

    //breaks the jplist each containing 'chunkSize' number of elements
    private static ArrayList[] breakList(ArrayList jpList, int chunkSize) {
        int chunksCount = jpList.size() / chunkSize;
        boolean partOfLastListExists = ((jpList.size() % chunkSize) != 0);
        if (partOfLastListExists) {
            chunksCount++;
        }
        int index = 0;
        ArrayList[] chunksArray = new ArrayList[chunksCount];
        for (int i = 0; i < chunksCount - (partOfLastListExists?1:0); i++) {
            ArrayList chunk = new ArrayList();
            for (; index < chunkSize + i * chunkSize; index++) {
                chunk.add(jpList.get(index));
            }
            chunksArray[i] = chunk;
        }

        //add the last chunk if it exists
        if (partOfLastListExists) {
            ArrayList chunk = new ArrayList();
            while (index < jpList.size()) {
                chunk.add(jpList.get(index));
                index++;
            }
            chunksArray[chunksCount - 1] = chunk;
        }

        return chunksArray;
    }

    //calls whose return call is not in the same chunk are closed with their return calls at the end
    //of the chunk and are repeated at the start of the next chunk.
    private static ArrayList[] getNiceChunks(ArrayList[] chunks, ArrayList jpList, int chunkSize) {
        ArrayList[] niceChunks = new ArrayList[chunks.length];

        ArrayList pendingMethodCalls = new ArrayList();
        ArrayList extraCallsInThisChunk = new ArrayList();

        for (int i = 0; i < chunks.length; i++) {

            ArrayList chunk = chunks[i];

            ArrayList niceChunk = new ArrayList();

            //add the calls which were left from the previous chunk
            if (pendingMethodCalls.size() > 0) {
                for (int k = 0; k < pendingMethodCalls.size(); k++) {
                    //also add to the current list
                    chunk.add(k, pendingMethodCalls.get(k));
                }
                pendingMethodCalls.clear();
            }
            for (int j = 0; j < chunk.size(); j++) {
                StackJoinPoint stackJP = (StackJoinPoint) chunk.get(j);
                if (stackJP.getMatchingJoinPoint() == null || (stackJP.isReturnCall())) {
                    niceChunk.add(stackJP);
                    continue;
                }

                ISequenceJoinPoint returnCall = stackJP.getMatchingJoinPoint();

                //now we need to find out where this return call is in the rest of this chunk
                int returnCallIndex = chunk.subList(j+1, chunk.size()).indexOf(returnCall);

                if (returnCallIndex == -1) {
                    //add this to the list of pending methods and the next method must be picked up
                    pendingMethodCalls.add(stackJP);
                    niceChunk.add(stackJP);
                    continue;
                }

                returnCallIndex = returnCallIndex + j + 1;

                //add all the jps from the call up to its return call
                for (int l = j; l <= returnCallIndex; l++) {
                    niceChunk.add(chunk.get(l));
                }

                //the loop increment moves j to the element after the return call
                j = returnCallIndex;

            }

            //close the pending calls with their return calls
            if (pendingMethodCalls.size() > 0) {
                for (int k = pendingMethodCalls.size() - 1; k >= 0; k--) {
                    StackJoinPoint sJp = (StackJoinPoint) pendingMethodCalls.get(k);
                    ISequenceJoinPoint returnCall = sJp.getMatchingJoinPoint();
                    niceChunk.add(returnCall);
                    System.out.println(returnCall.isReturnCall());
                }
            }
            niceChunks[i] = niceChunk;


        }
        return niceChunks;
    }

    //splits the trace file in smaller fragments of the given chunk size
    public static void splitJPFile(String path, int chunkSize) {
        //load the arraylist
        ArrayList jps = loadTraceFile(path);
        ArrayList[] chunks = breakList(jps, chunkSize);
        //make nice chunks
        chunks = getNiceChunks(chunks, jps, chunkSize);
        //loop through the long array and write each chunk to a file
        for (int i = 0; i < chunks.length; i++) {
            String fileName = new File(new File(path).getParentFile(), i + 1 + "_" + new File(path).getName()).getPath();
            JoinPointMap.writeToFile(fileName, chunks[i]);
        }
    }

    /**
     *returns an array with all the calling and target classes in the scenario
     */
    public static String[] getClassesInScenario(String path) {
        ArrayList jps = loadTraceFile(path);
        ArrayList classes = new ArrayList();
        for (int i = 0; i < jps.size(); i++) {
            ISequenceJoinPoint jp = (ISequenceJoinPoint) jps.get(i);
            if (!classes.contains(jp.getThisClass())) {
                classes.add(jp.getThisClass());
            }
            if (!classes.contains(jp.getTargetClass())) {
                classes.add(jp.getTargetClass());
            }
        }

        return (String[]) classes.toArray(new String[] {});
    }

    //returns a hashmap of class names and its corresponding method array in a scenario
    public static HashMap getClassesAndMethodsInScenario(String path) {
        ArrayList jps = loadTraceFile(path);
        return getClassesAndMethodsInScenario(jps);
    }

    //returns a hashmap of class names and its corresponding method array in a scenario list
    public static HashMap getClassesAndMethodsInScenario(ArrayList jps) {
        HashMap methodsMap = new HashMap();
        for (int i = 0; i < jps.size(); i++) {
            ISequenceJoinPoint jp = (ISequenceJoinPoint) jps.get(i);
            String className = jp.getTargetClass();
            if (methodsMap.get(className) == null) {
                methodsMap.put(className, new ArrayList());
            }
            ArrayList methods = (ArrayList) methodsMap.get(className);
            //the long methodName is retrieved
            CallSignature sig = jp.getCallSignature();
            if (!methods.contains(sig.getLongName())) {
                methods.add(sig.getLongName());
            }

        }
        return methodsMap;
    }

    //creates and adds the mapping of the statement and the sql statement into a map.
    public static void setStatementSQLPair(Statement statement, String sql) {
        if (statementSqlMap.containsKey(statement) && statementSqlMap.get(statement) != null) {
            return;
        }

        statementSqlMap.put(statement, sql);
    }

    //retreives the sql statement for the given statement
    public static String getStatementSQL(Statement statement) {
        return (String) statementSqlMap.get(statement);
    }

    //adds the parameter value for the parameter index for each thread of the statement
    public static void setPreparedStatementParamsPair(PreparedStatement statement, String threadId, int parameterIndex,
                                                      String parameterValue) {
        if (statement == null || threadId == null || parameterIndex < 1) {
            return;
        }
        //get the map of thread to {parameterIndex, parameter Value} mapping of this statement from the map
        HashMap threadToParameterMap = (HashMap) preparedStatementParametersMap.get(statement);
        if (threadToParameterMap == null) {
            //create the map of thread to parameters for this statement
            threadToParameterMap = new HashMap();
            preparedStatementParametersMap.put(statement, threadToParameterMap);
        }
        //get the map corresponding to this thread and add the pair of parameterIndex to the parameter value
        TreeMap threadToParamsKeyBinding = (TreeMap) threadToParameterMap.get(threadId);
        if (threadToParamsKeyBinding == null) {
            threadToParamsKeyBinding = new TreeMap();
            threadToParameterMap.put(threadId, threadToParamsKeyBinding);
        }
        //add the new parameter index to value only if the index is not present
        if (!threadToParamsKeyBinding.containsKey(new Integer(parameterIndex))) {
            threadToParamsKeyBinding.put(new Integer(parameterIndex), parameterValue);
        }

    }

    //retreives and removes the parameter values map for the corresponding statement and thread. An empty TreeMap is returned if the
    //map is not found.
    public static TreeMap removePreparedStatementParamsForThread(PreparedStatement statement, String threadId) {
        TreeMap threadToParamBindings = new TreeMap();
        HashMap threadToParametersMap = (HashMap) preparedStatementParametersMap.get(statement);
        if (threadToParametersMap != null && threadToParametersMap.containsKey(threadId)) {
            threadToParamBindings = (TreeMap) threadToParametersMap.remove(threadId);
        }
        return threadToParamBindings;
    }

    //merges the trace files
    public static void mergeFiles(String[] traceFiles, String mergedFile) throws
            IOException, ClassNotFoundException {
        ArrayList finalList = new ArrayList();
        for (int i = 0; i < traceFiles.length; i++) {
            ArrayList list = loadTraceFile(traceFiles[i]);
            if (list.size() == 0) {
                //something has gone wrong
                throw new RuntimeException("Trace file merge failed. Trace file cannot be read or is empty.\n" +
                                           traceFiles[i]);
            }
            finalList.addAll(list);
        }
        Collections.sort(finalList, new Comparator() {
            public int compare(Object o1, Object o2) {
                ISequenceJoinPoint cjp1 = (ISequenceJoinPoint) o1;
                ISequenceJoinPoint cjp2 = (ISequenceJoinPoint) o2;
                if (cjp1.getIndex() == cjp2.getIndex()) {
                    throw new RuntimeException("Trace file merge failed. Two joinpoints have same index.\n" +
                                               getPrintableJoinpoint(cjp1) + "\n" + getPrintableJoinpoint(cjp2));
                }
                return cjp1.getIndex() < cjp2.getIndex() ? -1 : 1;
            }
        });
        //write the final list to the fileName passed
        writeToFile(mergedFile, finalList);
    }

    //returns a printable joinpoint string
    private static String getPrintableJoinpoint(ISequenceJoinPoint cjp) {
        String jpString = cjp.getThisClass() + "->" + cjp.getTargetClass() + ".";
        CallSignature sig = cjp.getCallSignature();
        jpString = jpString + sig.getMediumName();
        jpString = jpString + "--Index:" + cjp.getIndex();
        return jpString;
    }

    //if the given joinpoint list is nested, then add return calls to the calls which do not have their corresponding 
    //returncall in the list..this is required to make the sequence diagram appear nested
    public static ArrayList rebuildJPsWithReturnCalls(ArrayList jps) {
        ArrayList finalList = new ArrayList();
        if (jps.isEmpty()) {
            return finalList;
        }
        //take the max index
        long maxIndex = ((ISequenceJoinPoint) jps.get(jps.size() - 1)).getIndex();
        for (int i = 0; i < jps.size(); i++) {
            ISequenceJoinPoint jp = (ISequenceJoinPoint) jps.get(i);
            finalList.add(jp);
            //if its a call
            //search for subsequent jps and see if they have same unique call code
            if (!jp.isReturnCall()) {
                //search for the subsequent calls in the rest of the list
                int k = i + 1; boolean hasMatchingReturnCall = false;
                for (; k < jps.size(); k++) {
                    ISequenceJoinPoint jpp = (ISequenceJoinPoint) jps.get(k);
                    if (jpp.isReturnCall()) {
                        if (jp.getUniqueCallCode() == jpp.getUniqueCallCode()) {
                            hasMatchingReturnCall = true;
                            break;
                        }
                    }
                }
                //return call has not been called so construct a return call
                if (!hasMatchingReturnCall) {
                    StackJoinPoint returnToBeCreated = new StackJoinPoint(++maxIndex, true, jp.getCallSignature(),
                                                                             jp.getThisClass(), jp.getTargetClass(), "",
                                                                             0, jp.getUniqueCallCode(), 0, jp.getThreadId(), jp.getLineNumber(),jp.getWithinType());
                    finalList.add(returnToBeCreated);
                }
            }
        }
        return finalList;
    }

    public static void startTracing(String contextPath) throws Exception {
        String url = contextPath+"/aspect.jsp?nextAction=start";
        String USER_AGENT = "Mozilla/5.0";
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        // optional default is GET
        con.setRequestMethod("GET");
        //add request header
        con.setRequestProperty("User-Agent", USER_AGENT);
        int responseCode = con.getResponseCode();
        System.out.println("Response Code : " + responseCode);
    }

    public static int tracingStops = 0;
    public static void stopTracing(String contextPath, String diskLocation) throws Exception {
        String USER_AGENT = "Mozilla/5.0";
        URL obj = new URL(contextPath+"/aspect.jsp?nextAction=stop&fileName="+diskLocation);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        // optional default is GET
        con.setRequestMethod("GET");
        //add request header
        con.setRequestProperty("User-Agent", USER_AGENT);
        int responseCode = con.getResponseCode();
        System.out.println("Response Code : " + responseCode);
        if(Serializer.o){tracingStops++;}
    }

    public static void main(String[] args) throws Exception {
        stopTracing("http://localhost:8080/EvveLix","c:\\mnj\\temp");
    }
}
