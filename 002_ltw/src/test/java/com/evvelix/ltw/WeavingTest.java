/*
 * Runs shop.Shop in a child JVM with the AspectJ weaver as java agent, then compares the trace it
 * prints. run writes aop.xml with JBossInstaller into a temp META-INF that comes first on the
 * child's class path, and takes the scenario, the access level, whether to record execution data,
 * and an optional database whose statements are traced. Extra -D properties go in before the class
 * path. count lets the tests count matching lines in that output.
 */
package com.evvelix.ltw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

//runs shop.Shop under the weaver with an aop.xml that JBossInstaller writes, and reads the calls it prints
public class WeavingTest {

    static String run(String scenario, String access, boolean executionData, String dbName, String... properties)
            throws Exception {
        File dir = Files.createTempDirectory("weaving").toFile();
        // Includes shop and excludes shop.audit; a database name switches statement tracing on for
        // that database.
        new JBossInstaller().generateAOPXml(null, new String[] {"shop"}, new String[] {"shop.audit"}, access,
                                            dir + "/META-INF", false, executionData, dbName != null, dbName, false);
        String classPath = System.getProperty("java.class.path");
        String weaver = null;
        for (String entry : classPath.split(File.pathSeparator)) {
            // The weaver jar is taken from the test's own class path, and the last matching entry
            // wins.
            if (entry.contains("aspectjweaver")) {
                weaver = entry;
            }
        }
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-javaagent:" + weaver));
        command.addAll(Arrays.asList(properties));
        // The temp folder comes first, so the child finds the META-INF/aop.xml just written.
        command.addAll(Arrays.asList("-cp", dir + File.pathSeparator + classPath, "shop.Shop", scenario));
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // Output is read before waitFor, so the child never blocks on a full pipe, and errors are
        // merged into it so a failure shows them.
        String output = new String(readAll(process), "UTF-8");
        assertEquals(output, 0, process.waitFor());
        StringBuilder trace = new StringBuilder();
        for (String line : output.split("\n")) {
            // Lines announcing written files are dropped, leaving the file name and count lines
            // and the calls.
            if (!line.startsWith("*** Wrote")) {
                trace.append(line).append("\n");
            }
        }
        return trace.toString();
    }

    static byte[] readAll(Process process) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = process.getInputStream().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static int count(String text, String part) {
        // The limit -1 keeps trailing empty strings, so a match at the very end still counts:
        // splitting "a+b+" on "+" gives 3 pieces and a count of 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void theIncludedExecutionsAreRecordedNestedWhileTracingIsOn() throws Exception {
        //neither main, which began before tracing, nor the excluded shop.audit, nor the calls before and after
        String call = "+Actor shop.Shop()\n-Actor shop.Shop()\n+Actor int shop.Shop.add(String)\n";
        String tax = "+shop.Shop int shop.Tax.rate()\n -shop.Shop int shop.Tax.rate()\n";
        assertEquals("shop_main.ser 6\n" + call + " " + tax + "-Actor int shop.Shop.add(String)\n",
                     run("one", "public", false, null));
        // With all access the non-public price appears as well, which moves the Tax calls two
        // levels deep and makes 8 join points.
        assertEquals("shop_main.ser 8\n" + call + " +shop.Shop int shop.Shop.price(String)\n  " + tax.replace("\n ", "\n  ")
                     + " -shop.Shop int shop.Shop.price(String)\n-Actor int shop.Shop.add(String)\n",
                     run("one", "all", false, null));
    }

    @Test
    public void executionDataIsWrittenInChunksAndTheThreadsMerged() throws Exception {
        // A limit of 5 calls in memory makes both threads write their calls out in several chunks.
        String trace = run("threads", "public", true, null, "-Dcom.evvelix.max.calls.in.memory=5");
        //AllThreads holds the calls of both threads in the order of their indexes: the other thread's come
        //between main's add and its sum
        String main = trace.substring(trace.indexOf("shop_main.ser 18\n") + 17, trace.indexOf("shop_other.ser 18\n"));
        String other = trace.substring(trace.indexOf("shop_other.ser 18\n") + 18);
        // Searching from 1 skips the constructor at the start and finds the second one, where
        // main's sum begins.
        int sum = main.indexOf("+Actor shop.Shop() []", 1);
        // AllThreads holds the 18 join points of each thread, 36 in all.
        assertTrue(trace, trace.startsWith("shop_AllThreads.ser 36\n" + main.substring(0, sum) + other + main.substring(sum)));
        assertEquals(10, count(trace, "+shop.Shop int shop.Shop.add(String) [line]\n"));
        assertEquals(2, count(trace, "-shop.Shop int shop.Shop.add(String) 24\n"));
        //the calls written to the temp files before they returned have their end times and return calls
        assertFalse(trace.contains("unended") || trace.contains("unmatched"));
    }

    @Test
    public void aLoopShowsOnceUnlessLoopCallsAreKept() throws Exception {
        assertEquals(1, count(run("loop", "public", false, null), "+shop.Shop int shop.Shop.add(String)"));
        // With loop removal off, each of the 10 identical add calls is kept.
        assertEquals(10, count(run("loop", "public", false, null, "-Dcom.evvelix.remove.loop.calls=false"),
                               "+shop.Shop int shop.Shop.add(String)"));
    }

    @Test
    public void statementsOfTheChosenDatabaseAreRecordedWithTheirSql() throws Exception {
        String trace = run("derby", "public", false, JBossInstaller.DERBY);
        // Statement calls show their SQL, and prepared ones also show their parameters by index.
        assertTrue(trace, trace.contains("\n +shop.Shop boolean org.apache.derby.impl.jdbc.EmbedStatement.execute(String)"
                                         + " create table items (name varchar(20), price int)\n"));
        assertTrue(trace.contains("\n +shop.Shop int org.apache.derby.impl.jdbc.EmbedPreparedStatement.executeUpdate()"
                                  + " insert into items values (?, ?) {1=apple, 2=3}\n"));
        assertTrue(trace.contains("\n +shop.Shop ResultSet org.apache.derby.impl.jdbc.EmbedStatement.executeQuery(String)"
                                  + " select price from items\n"));
        assertEquals(6, count(trace, "derby"));
    }
}
