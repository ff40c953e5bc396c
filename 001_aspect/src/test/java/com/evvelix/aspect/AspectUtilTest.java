/*
 * starts the node agent on a port that was free a moment before, then checks that a second agent
 * cannot bind the same port. It drives three start and stop sessions over sockets and checks the
 * tracing flag, the agent's answer lines and the written trace file. It also checks that indexes
 * keep growing from one session to the next.
 */
package com.evvelix.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

//runs in a JVM of its own: the agent's start makes the indexes of JoinPointMap time based for good
public class AspectUtilTest {

    /**
     * reads until null, which arrives because the agent closes the socket after answering one
     * command.
     */
    static List send(int port, String command) throws Exception {
        Socket socket = new Socket("localhost", port);
        new PrintWriter(socket.getOutputStream(), true).println(command);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        List lines = new ArrayList();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            lines.add(line);
        }
        socket.close();
        return lines;
    }

    @Test
    public void nodeAgentStartsAndStopsTracing() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        AspectUtil.startNodeAgent(port);
        try {
            // the first agent still holds the port, so the bind fails and startNodeAgent wraps the
            // IOException in a RuntimeException.
            AspectUtil.startNodeAgent(port);
            fail("the port is taken");
        }
        catch (RuntimeException e) {
        }
        assertEquals(Arrays.asList("Tracing started"), send(port, "start"));
        assertTrue(JoinPointMap.getAddJoinPoint());
        // nothing was recorded in this session, so writeToFile returns null and the agent answers
        // with this line.
        assertEquals(Arrays.asList("No calls were captured."), send(port, "stop agent"));
        assertFalse(JoinPointMap.getAddJoinPoint());

        send(port, "start");
        StackJoinPoint a = JoinPointMapTest.call(JoinPointMap.getJoinPointList(), "Actor", "shop.Cart", "add");
        Thread.sleep(2000);
        StackJoinPoint aReturn = JoinPointMapTest.ret(JoinPointMap.getJoinPointList(), a);
        // a value above 1000 shows that the index is based on the sync time rather than counted
        // from zero.
        assertTrue(a.getIndex() > 1000);
        List answer = send(port, "stop agent");
        // the expected name is the host name, "_agent_", the thread name made valid and ".ser",
        // and the answer adds the count 2 for the call and its return call.
        String file = InetAddress.getLocalHost().getHostName() + "_agent_"
                      + JoinPointMap.makeValidFileName(Thread.currentThread().getName()) + ".ser";
        assertEquals(Arrays.asList(file + " 2"), answer);
        assertEquals(2, JoinPointMap.loadTraceFile(file).size());
        new File(file).delete();

        //the next session goes on from the last index without waiting for the time that the last one took
        send(port, "start");
        long started = System.currentTimeMillis();
        StackJoinPoint b = JoinPointMapTest.call(JoinPointMap.getJoinPointList(), "Actor", "shop.Cart", "add");
        // this shows the call was recorded in under a second, well within the two-second pause of
        // the previous session.
        assertTrue(System.currentTimeMillis() - started < 1000);
        assertTrue(b.getIndex() > aReturn.getIndex());
    }
}
