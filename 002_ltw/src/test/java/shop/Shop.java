/*
 * Runs one traced scenario chosen by its first argument, then prints the recorded calls as a
 * nested tree. add prices an item through price and Tax.rate into a per-instance total and logs
 * it; sum repeats add, and store does a small JDBC round trip. main turns join point collection on
 * only around the scenario, then writes, reloads, prints and deletes each trace file.
 */
package shop;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import com.evvelix.aspect.ISequenceJoinPoint;
import com.evvelix.aspect.JoinPointMap;
import com.evvelix.aspect.SequenceDataJoinPoint;
import com.evvelix.aspect.StackJoinPoint;

import shop.audit.Log;

//a small application, run under the weaver with an aop.xml that includes shop: it traces one scenario,
//named by its argument, writes the trace files and prints their calls nested
public class Shop {
    private int total;

    public int add(String item) {
        total += price(item);
        Log.write(item);
        return total;
    }

    private int price(String item) {
        // price("apple") is 5 * 2 = 10.
        return item.length() * Tax.rate();
    }

    public int sum(int lines) {
        for (int i = 0; i < lines; i++) {
            // Each line adds 4 * 2 = 8, so sum(3) on a new Shop returns 24.
            add("line");
        }
        return total;
    }

    public int store(Connection connection) throws Exception {
        // Creates a table, inserts one row and reads its price back, so store returns 3.
        connection.createStatement().execute("create table items (name varchar(20), price int)");
        PreparedStatement insert = connection.prepareStatement("insert into items values (?, ?)");
        insert.setString(1, "apple");
        insert.setInt(2, 3);
        insert.executeUpdate();
        ResultSet rs = connection.createStatement().executeQuery("select price from items");
        rs.next();
        return rs.getInt(1);
    }

    public static void main(String[] args) throws Exception {
        // Made before collection is switched on, like add("after") once it is switched off.
        new Shop().add("before");
        JoinPointMap.setAddJoinPoint(true);
        // With any other argument, the single add("apple") runs.
        if (args[0].equals("threads")) {
            //main's calls come before and after those of the other thread
            new Shop().add("x");
            Thread other = new Thread("other") {
                public void run() {
                    new Shop().sum(3);
                }
            };
            other.start();
            // join makes main's sum(2) start only after the other thread finishes.
            other.join();
            new Shop().sum(2);
        }
        else if (args[0].equals("loop")) {
            new Shop().sum(10);
        }
        else if (args[0].equals("derby")) {
            new Shop().store(DriverManager.getConnection("jdbc:derby:memory:shop;create=true"));
        }
        else {
            new Shop().add("apple");
        }
        JoinPointMap.setAddJoinPoint(false);
        new Shop().add("after");
        String[][] files = JoinPointMap.writeToFile("shop");
        // Sorting by file name keeps the printout independent of the order writeToFile returns.
        Arrays.sort(files, (a, b) -> a[0].compareTo(b[0]));
        for (int i = 0; i < files.length; i++) {
            System.out.println(files[i][0] + " " + files[i][1]);
            String indent = "";
            for (Object o : JoinPointMap.loadTraceFile(files[i][0])) {
                ISequenceJoinPoint jp = (ISequenceJoinPoint) o;
                // A return line drops one space before printing, so it lines up with its entry
                // line.
                indent = jp.isReturnCall() ? indent.substring(1) : indent;
                String line = indent + (jp.isReturnCall() ? "-" : "+") + jp.getThisClass() + " "
                              + jp.getCallSignature().getMediumName() + " " + ((StackJoinPoint) jp).getSql();
                if (jp instanceof SequenceDataJoinPoint) {
                    SequenceDataJoinPoint data = (SequenceDataJoinPoint) jp;
                    // A zero end time is flagged unended, and no matching join point unmatched.
                    line += (jp.isReturnCall() ? data.getReturnValue() : Arrays.toString(data.getArgumentValues()))
                            + (jp.getEndTime() == 0 ? " unended" : "") + (jp.getMatchingJoinPoint() == null ? " unmatched" : "");
                }
                System.out.println(line.replaceAll("\\s+$", ""));
                indent = jp.isReturnCall() ? indent : indent + " ";
            }
            new File(files[i][0]).delete();
        }
    }
}
