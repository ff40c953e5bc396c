/*
 * Exercises JoinPointMap's shared static state: per-thread join point lists, writing and loading
 * .ser trace files, splitting and merging them, adding missing return calls, collapsing repeated
 * loop calls, and the per-thread SQL bookkeeping for JDBC statements. The helpers build call and
 * return join points, link each pair with setMatchingJoinPoint and record them the way the aspects
 * do. Because all of this state is static, setUp and tearDown reset it around every test, and each
 * test that writes files deletes them when it ends.
 */
package com.evvelix.aspect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

//the trace files are written to the working folder, target/ under Maven
public class JoinPointMapTest {

    @Before
    public void setUp() {
        // Resets the lists, index counter and statement maps, so nothing recorded in an earlier
        // test leaks into the next.
        JoinPointMap.clear();
        // One test switches loop removal off and lowers the memory limit to 1, so both are set
        // back here before each test.
        JoinPointMap.setRemoveLoopCalls(true);
        JoinPointMap.MAX_JPS_IN_MEMORY = 500;
        // Left-over .ser files would change the names writeToFile picks, since a taken name gets a
        // _1 suffix.
        File[] old = new File(".").listFiles();
        for (int i = 0; i < old.length; i++) {
            if (old[i].getName().endsWith(".ser")) {
                old[i].delete();
            }
        }
    }

    @After
    public void tearDown() {
        JoinPointMap.clear();
    }

    //records a call the way ExecutionAspect does
    static StackJoinPoint call(JoinPointList list, String thisClass, String targetClass, String method) {
        // The fresh index is also passed as the unique call code, which ret copies so that the
        // return call carries the same code as its call.
        long index = JoinPointMap.getJPIndex();
        StackJoinPoint jp = new StackJoinPoint(index, false, new CallSignature("public void " + targetClass + "."
                + method + "()", "void " + targetClass + "." + method + "()"), thisClass, targetClass, "", 0, index,
                0, "1", 7, targetClass);
        list.add(jp);
        // Also goes into the list shared by all threads, which backs the AllThreads trace that
        // writeToFile produces.
        JoinPointMap.addToMergedJPList(jp);
        return jp;
    }

    /**
     * Takes a new index but keeps the call's unique call code and classes, then links the two join
     * points both ways; the loading test checks that this link survives serialization.
     */
    static StackJoinPoint ret(JoinPointList list, StackJoinPoint call) {
        StackJoinPoint jp = new StackJoinPoint(JoinPointMap.getJPIndex(), true, call.getCallSignature(),
                call.getThisClass(), call.getTargetClass(), "", 0, call.getUniqueCallCode(), 0, "1", 7,
                call.getTargetClass());
        jp.setMatchingJoinPoint(call);
        call.setMatchingJoinPoint(jp);
        JoinPointMap.addToMergedJPList(jp);
        list.add(jp);
        return jp;
    }

    //records a call with execution data the way ExecutionDataAspect does
    static SequenceDataJoinPoint dataCall(JoinPointList list, String targetClass, String method, long index) {
        // The caller chooses the index, and the join point goes only to the given list, not to the
        // merged list.
        SequenceDataJoinPoint jp = new SequenceDataJoinPoint(index, false, new CallSignature(method, method),
                "Actor", targetClass, "", 5, index, 0, "1", 7, targetClass, new String[] {"a"}, null, null);
        list.add(jp);
        return jp;
    }

    static SequenceDataJoinPoint dataReturn(JoinPointList list, SequenceDataJoinPoint call, long index) {
        SequenceDataJoinPoint jp = new SequenceDataJoinPoint(index, true, call.getCallSignature(), "Actor",
                call.getTargetClass(), "", 5, call.getUniqueCallCode(), 9, "1", 7, call.getTargetClass(), null,
                "r" + index, null);
        jp.setMatchingJoinPoint(call);
        call.setMatchingJoinPoint(jp);
        // Sets the call's end time to the return's time, 9, as a returned call would have.
        call.setEndTime(9);
        list.add(jp);
        return jp;
    }

    /**
     * Turns each path and count pair into "path=count", for example "wtf_worker1.ser=2", then
     * sorts them so the assertions don't depend on the order writeToFile returns them in.
     */
    static String[] names(String[][] files) {
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i][0] + "=" + files[i][1];
        }
        Arrays.sort(names);
        return names;
    }

    static void delete(String[][] files) {
        for (int i = 0; i < files.length; i++) {
            new File(files[i][0]).delete();
        }
    }

    @Test
    public void writeToFileWritesAFilePerThreadAndAllThreads() {
        // With nothing recorded there is no file to write, and null comes back instead of an empty
        // array.
        assertNull(JoinPointMap.writeToFile("nothing"));

        StackJoinPoint a = call(JoinPointMap.getJoinPointList(), "Actor", "shop.Cart", "add");
        // A separate list for thread 42, whose name "worker 1" becomes "worker1" in the file name.
        JoinPointList other = JoinPointMap.getJoinPointList(42, "worker 1");
        ret(other, call(other, "Actor", "shop.Stock", "take"));
        ret(JoinPointMap.getJoinPointList(), a);
        // The current thread's name goes through the same conversion, so the expected name matches
        // whatever the runner calls the thread.
        String thread = JoinPointMap.makeValidFileName(Thread.currentThread().getName());
        String[][] files = JoinPointMap.writeToFile("wtf");
        // Each thread file holds its own call and return, and AllThreads holds all 4 join points.
        assertArrayEquals(new String[] {"wtf_AllThreads.ser=4", "wtf_" + thread + ".ser=2", "wtf_worker1.ser=2"},
                          names(files));
        ArrayList all = JoinPointMap.loadTraceFile("wtf_AllThreads.ser");
        // AllThreads keeps the recording order: the Cart call came first, then the Stock call made
        // on the other list.
        assertEquals("shop.Cart", ((ISequenceJoinPoint) all.get(0)).getTargetClass());
        assertEquals("shop.Stock", ((ISequenceJoinPoint) all.get(1)).getTargetClass());
        ISequenceJoinPoint loaded = (ISequenceJoinPoint) JoinPointMap.loadTraceFile("wtf_worker1.ser").get(1);
        assertTrue(loaded.isReturnCall());
        // After loading, the return's matching call points back to that same return object.
        assertSame(loaded, loaded.getMatchingJoinPoint().getMatchingJoinPoint());

        //the names are taken now
        String[][] again = JoinPointMap.writeToFile("wtf");
        assertArrayEquals(new String[] {"wtf_AllThreads_1.ser=4", "wtf_" + thread + "_1.ser=2",
                                        "wtf_worker1_1.ser=2"}, names(again));
        delete(files);
        delete(again);
    }

    @Test
    public void scenarioClassesAndMethodsAreReadFromATraceFile() {
        JoinPointList list = JoinPointMap.getJoinPointList();
        StackJoinPoint a = call(list, "Actor", "shop.Cart", "add");
        ret(list, call(list, "shop.Cart", "shop.Stock", "take"));
        ret(list, call(list, "shop.Cart", "shop.Stock", "count"));
        ret(list, a);
        String[][] files = JoinPointMap.writeToFile("scenario");
        String path = files[0][0];
        // Three calls and their three returns.
        assertEquals(6, JoinPointMap.loadTraceFile(path).size());
        // Both the calling and the called classes are listed, each only once.
        assertArrayEquals(new String[] {"Actor", "shop.Cart", "shop.Stock"}, JoinPointMap.getClassesInScenario(path));
        HashMap methods = JoinPointMap.getClassesAndMethodsInScenario(path);
        // Keyed by target class, holding full signatures in the order they were called; Actor is
        // only a caller and gets no entry, which leaves 2 keys.
        assertEquals(Arrays.asList("public void shop.Stock.take()", "public void shop.Stock.count()"),
                     methods.get("shop.Stock"));
        assertEquals(2, methods.size());
        // A file that isn't there gives an empty list rather than an exception.
        assertTrue(JoinPointMap.loadTraceFile("missing.ser").isEmpty());
        delete(files);
    }

    @Test
    public void splitJPFileClosesAndCarriesTheCallsThatSpanChunks() {
        JoinPointList list = JoinPointMap.getJoinPointList();
        StackJoinPoint a = call(list, "Actor", "shop.Cart", "add");
        StackJoinPoint b = call(list, "shop.Cart", "shop.Stock", "take");
        ret(list, b);
        StackJoinPoint count = call(list, "shop.Cart", "shop.Stock", "count");
        ret(list, count);
        ret(list, a);
        // A copy of the recorded join points, so writing and splitting don't work on the live
        // list.
        ArrayList jps = new ArrayList(list.getJpList());
        //the chunks are written beside the file, with their number in front of its name
        File dir = new File("split").getAbsoluteFile();
        dir.mkdir();
        JoinPointMap.writeToFile(dir + "/split.ser", jps);

        // The cut comes after 4 join points: add, take, take's return and count. The still-open
        // count and add get return calls appended, which gives 6, and both are repeated at the
        // start of the second chunk ahead of their real returns, which gives 4.
        JoinPointMap.splitJPFile(dir + "/split.ser", 4);
        ArrayList first = JoinPointMap.loadTraceFile(dir + "/1_split.ser");
        ArrayList second = JoinPointMap.loadTraceFile(dir + "/2_split.ser");
        //add, take, take returns, count, then count and add closed by their return calls
        assertEquals(6, first.size());
        assertEquals(count.getUniqueCallCode(), ((ISequenceJoinPoint) first.get(4)).getUniqueCallCode());
        assertTrue(((ISequenceJoinPoint) first.get(5)).isReturnCall());
        assertEquals(a.getIndex(), ((ISequenceJoinPoint) first.get(5)).getMatchingJoinPoint().getIndex());
        //add and count carried in, count returns, add returns
        assertEquals(4, second.size());
        assertEquals(a.getIndex(), ((ISequenceJoinPoint) second.get(0)).getIndex());
        assertEquals(count.getIndex(), ((ISequenceJoinPoint) second.get(1)).getIndex());
        assertEquals(a.getUniqueCallCode(), ((ISequenceJoinPoint) second.get(3)).getUniqueCallCode());
        for (File file : dir.listFiles()) {
            file.delete();
        }
        dir.delete();
    }

    @Test
    public void mergeFilesOrdersByIndexAndRefusesBadFiles() throws Exception {
        JoinPointList list = JoinPointMap.getJoinPointList();
        StackJoinPoint a = call(list, "Actor", "shop.Cart", "add");
        StackJoinPoint b = call(list, "shop.Cart", "shop.Stock", "take");
        // m1 holds the later index and m2 the earlier one, so a merged result starting with a
        // shows that it is sorted by index and not by file order.
        JoinPointMap.writeToFile("m1.ser", new ArrayList(Arrays.asList(new Object[] {b})));
        JoinPointMap.writeToFile("m2.ser", new ArrayList(Arrays.asList(new Object[] {a})));
        JoinPointMap.mergeFiles(new String[] {"m1.ser", "m2.ser"}, "m.ser");
        ArrayList merged = JoinPointMap.loadTraceFile("m.ser");
        assertEquals(a.getIndex(), ((ISequenceJoinPoint) merged.get(0)).getIndex());
        assertEquals(b.getIndex(), ((ISequenceJoinPoint) merged.get(1)).getIndex());

        try {
            // Merging a file with itself gives every index twice, and the message names the first
            // duplicate as this class, an arrow, the target and its signature.
            JoinPointMap.mergeFiles(new String[] {"m1.ser", "m1.ser"}, "m.ser");
            fail();
        }
        catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Trace file merge failed. Two joinpoints have same index.\n"
                                                 + "shop.Cart->shop.Stock.void shop.Stock.take()--Index:"));
        }
        JoinPointMap.writeToFile("empty.ser", new ArrayList());
        try {
            // An empty trace file is refused, and the message names the file.
            JoinPointMap.mergeFiles(new String[] {"m1.ser", "empty.ser"}, "m.ser");
            fail();
        }
        catch (RuntimeException e) {
            assertEquals("Trace file merge failed. Trace file cannot be read or is empty.\nempty.ser", e.getMessage());
        }
        new File("m1.ser").delete();
        new File("m2.ser").delete();
        new File("m.ser").delete();
        new File("empty.ser").delete();
    }

    @Test
    public void rebuildJPsWithReturnCallsAddsTheMissingReturnCalls() {
        JoinPointList list = JoinPointMap.getJoinPointList();
        StackJoinPoint a = call(list, "Actor", "shop.Cart", "add");
        StackJoinPoint b = call(list, "shop.Cart", "shop.Stock", "take");
        StackJoinPoint bReturn = ret(list, b);
        // Call a never returns here, so the rebuild has to supply its return.
        ArrayList rebuilt = JoinPointMap.rebuildJPsWithReturnCalls(new ArrayList(list.getJpList()));
        //the missing return call follows its call
        assertEquals(4, rebuilt.size());
        assertSame(b, rebuilt.get(2));
        assertSame(bReturn, rebuilt.get(3));
        ISequenceJoinPoint added = (ISequenceJoinPoint) rebuilt.get(1);
        assertTrue(added.isReturnCall());
        assertEquals(a.getUniqueCallCode(), added.getUniqueCallCode());
        // The added return takes the next index after the last one in the list; with a, b and
        // bReturn at n, n+1 and n+2, it gets n+3 even though it is placed second.
        assertEquals(bReturn.getIndex() + 1, added.getIndex());
        assertTrue(JoinPointMap.rebuildJPsWithReturnCalls(new ArrayList()).isEmpty());
    }

    @Test
    public void loopCallsAreRecordedOnceUnlessTheyDifferOrAreWritten() {
        JoinPointList list = JoinPointMap.getJoinPointList();
        StackJoinPoint outer = call(list, "Actor", "shop.Cart", "total");
        for (int i = 0; i < 10; i++) {
            StackJoinPoint line = call(list, "shop.Cart", "shop.Line", "price");
            ret(list, call(list, "shop.Line", "shop.Tax", "rate"));
            ret(list, line);
        }
        //the same method with other nested calls is no repetition
        StackJoinPoint line = call(list, "shop.Cart", "shop.Line", "price");
        ret(list, line);
        ret(list, outer);
        // Of the 10 identical price and rate blocks only one is kept: total, price, rate, rate's
        // return, price's return (5), then the last price with no nested call (7), then total's
        // return (8).
        assertEquals(8, list.getJpList().size());

        JoinPointMap.setRemoveLoopCalls(false);
        for (int i = 0; i < 3; i++) {
            ret(list, call(list, "Actor", "shop.Cart", "total"));
        }
        // With removal off, each of the 3 repeated total pairs is kept, adding 6 to the 8.
        assertEquals(14, list.getJpList().size());

        //calls already written to the temp file stay
        JoinPointMap.setRemoveLoopCalls(true);
        // With a limit of 1 the data list moves its join points out to a temp file, so the second
        // identical call and return pair cannot be matched against the first and both pairs stay.
        JoinPointMap.MAX_JPS_IN_MEMORY = 1;
        JoinPointList data = JoinPointMap.getJoinPointList(42, "worker");
        dataReturn(data, dataCall(data, "shop.Cart", "total", 1), 2);
        dataReturn(data, dataCall(data, "shop.Cart", "total", 3), 4);
        assertEquals(4, data.getJpList().size());
    }

    @Test
    public void statementsKeepTheirSqlAndParametersPerThread() {
        Statement statement = (Statement) proxy(Statement.class);
        PreparedStatement prepared = (PreparedStatement) proxy(PreparedStatement.class);
        JoinPointMap.setStatementSQLPair(statement, "select * from items");
        // The SQL first set for a statement is kept, and a later one is ignored.
        JoinPointMap.setStatementSQLPair(statement, "select 1");
        assertEquals("select * from items", JoinPointMap.getStatementSQL(statement));
        // Nothing was set for this statement, even though its proxy has the same hash code as the
        // other one.
        assertNull(JoinPointMap.getStatementSQL(prepared));

        JoinPointMap.setPreparedStatementParamsPair(prepared, "1", 2, "apple");
        // For the same parameter index the first value stays, so 1 keeps "7" and "8" is ignored.
        JoinPointMap.setPreparedStatementParamsPair(prepared, "1", 1, "7");
        JoinPointMap.setPreparedStatementParamsPair(prepared, "1", 1, "8");
        // Index 0 is not stored, and thread "2" gets a map of its own for the same statement.
        JoinPointMap.setPreparedStatementParamsPair(prepared, "1", 0, "bad index");
        JoinPointMap.setPreparedStatementParamsPair(prepared, "2", 1, "other thread");
        // Parameters come back as a TreeMap sorted by index; removing them drops them, so a second
        // removal finds an empty map.
        assertEquals("{1=7, 2=apple}", JoinPointMap.removePreparedStatementParamsForThread(prepared, "1").toString());
        assertEquals(new TreeMap(), JoinPointMap.removePreparedStatementParamsForThread(prepared, "1"));
        assertEquals("{1=other thread}",
                     JoinPointMap.removePreparedStatementParamsForThread(prepared, "2").toString());
    }

    static Object proxy(Class type) {
        // Every proxy answers hashCode with 1 and equals by identity, so two statements share a
        // hash bucket and the maps have to tell them apart by equals.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type},
                                      (proxy, method, args) -> method.getName().equals("hashCode") ? (Object) 1 : (Object) (proxy == args[0]));
    }

    @Test
    public void isEmptyAndClear() {
        assertTrue(JoinPointMap.isEmpty());
        JoinPointMap.getJoinPointList(42, "idle");
        // A list created for a thread but still empty doesn't count as recorded data.
        assertTrue(JoinPointMap.isEmpty());
        PreparedStatement prepared = (PreparedStatement) proxy(PreparedStatement.class);
        JoinPointMap.setPreparedStatementParamsPair(prepared, "42", 1, "x");
        call(JoinPointMap.getJoinPointList(), "Actor", "shop.Cart", "add");
        assertFalse(JoinPointMap.isEmpty());
        JoinPointMap.clear();
        assertTrue(JoinPointMap.isEmpty());
        // After clear there is nothing to write, and the parameters stored for thread 42 are gone.
        assertNull(JoinPointMap.writeToFile("cleared"));
        assertTrue(JoinPointMap.removePreparedStatementParamsForThread(prepared, "42").isEmpty());
    }
}
