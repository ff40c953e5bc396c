/*
 * Drives a real Tomcat through the EvveLix pages and APIs. The tests run in name order because
 * each one relies on what the one before left behind: t1 installs and restarts Tomcat with the
 * generated script, t2 and t3 trace a sample page through aspect.jsp and through JoinPointMap over
 * HTTP, and t4 uses the node agent's socket. startTracing picks a free port for the node agent,
 * and sh passes it in JAVA_OPTS to every script it runs, including the restart; shutdown stops
 * Tomcat at the end.
 */
package com.evvelix.ltw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.evvelix.aspect.JoinPointMap;

//the pages on the real Tomcat 7.0.50 that stubs/server.sh sets up in target/tomcat-it, as a user goes through them
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TomcatIT {
    static final String EVVELIX = "http://localhost:8080/EvveLix";
    static File dir = new File("target/tomcat-it").getAbsoluteFile();
    static File tomcat = new File(dir, "apache-tomcat-7.0.50");
    static int agentPort;

    /**
     * Sends a POST when a body is given and a GET otherwise, and reads the whole response because
     * the \A delimiter matches only at the start of the input; an empty body gives "".
     */
    static String get(String url, String post) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (post != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(post.getBytes("UTF-8"));
            out.close();
        }
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    static void sh(String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).inheritIO();
        // Every script sees the agent port as a system property, so the node agent started inside
        // Tomcat listens where send connects.
        builder.environment().put("JAVA_OPTS", "-D" + InstallConstants.NODE_AGENT_PORT_VM_ARG + "=" + agentPort);
        // A script that fails stops the test here.
        assertEquals(0, builder.start().waitFor());
    }

    static void stopTomcat() throws Exception {
        sh("sh", tomcat + "/bin/shutdown.sh");
        // Waits up to 60 seconds for port 8080 to stop accepting connections.
        for (int i = 0; i < 60 && isAnswering(); i++) {
            Thread.sleep(1000);
        }
    }

    static boolean isAnswering() {
        try {
            new Socket("localhost", 8080).close();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    @BeforeClass
    public static void startTomcat() throws Exception {
        // Port 0 lets the system pick a free port, which is closed again so the node agent can
        // bind it.
        ServerSocket free = new ServerSocket(0);
        agentPort = free.getLocalPort();
        free.close();
        dir.mkdirs();
        // Traces left by an earlier run would break t3, which expects exactly one http_ file.
        for (File old : dir.listFiles((d, name) -> name.endsWith(".ser"))) {
            old.delete();
        }
        sh("sh", new File("../stubs/server.sh").getAbsolutePath(), dir.getPath());
    }

    @AfterClass
    public static void shutdown() throws Exception {
        stopTomcat();
    }

    @Test
    public void t1InstallWritesTheJarsAopXmlAndStartScript() throws Exception {
        assertTrue(get(EVVELIX + "/", null).contains("(Tomcat 7)"));
        // Installs with num and sessions included, public access and JSP support.
        String page = get(EVVELIX + "/index.jsp", "nextAction=install&includes=num,sessions&excludes=&targetClass=public&supportJsp=on");
        assertTrue(page, page.contains("start it with " + tomcat + "/bin/catalina_with_mnj.sh"));
        for (String file : Arrays.asList("lib/lib/EvveLixAspect.jar", "lib/lib/aspectjweaver.jar", "bin/catalina_with_mnj.bat")) {
            assertTrue(file, new File(tomcat, file).exists());
        }
        String aopXml = new String(java.nio.file.Files.readAllBytes(new File(tomcat, "lib/META-INF/aop.xml").toPath()));
        // The included packages and the JSP package end up as include elements in aop.xml.
        assertTrue(aopXml.contains("<include within=\"sessions..*\"/>\n\t\t<include within=\"org.apache.jsp..*\"/>"));

        stopTomcat();
        // Restarts through the generated script so that the weaver is loaded, then waits up to 60
        // seconds for Tomcat to answer.
        sh("sh", tomcat + "/bin/catalina_with_mnj.sh", "start");
        for (int i = 0; i < 60 && !isAnswering(); i++) {
            Thread.sleep(1000);
        }
        assertTrue(get(EVVELIX + "/", null).contains("Verification passed"));
    }

    @Test
    public void t2AspectJspTracesTheApplication() throws Exception {
        assertTrue(get(EVVELIX + "/aspect.jsp?nextAction=start", null).contains("Tracing started."));
        get("http://localhost:8080/examples/jsp/num/numguess.jsp?guess=50", null);
        String page = get(EVVELIX + "/aspect.jsp?nextAction=stop&fileName=" + dir + "/page", null);
        // Cuts the path out of the page: 16 is the length of <p class="file">, and 4 keeps the
        // .ser ending.
        String file = page.substring(page.indexOf("<p class=\"file\">") + 16, page.indexOf(".ser") + 4);
        assertTrue(Arrays.asList(JoinPointMap.getClassesInScenario(file)).contains("num.NumberGuessBean"));
        get(EVVELIX + "/aspect.jsp?nextAction=start", null);
        // A run with no requests between start and stop writes no file.
        assertTrue(get(EVVELIX + "/aspect.jsp?nextAction=stop&fileName=" + dir + "/page", null).contains("No calls were captured."));
    }

    @Test
    public void t3StartAndStopTracingOverHttp() throws Exception {
        JoinPointMap.startTracing(EVVELIX);
        get("http://localhost:8080/examples/jsp/num/numguess.jsp?guess=50", null);
        // Stopping writes the trace under names starting with http_ in the test folder.
        JoinPointMap.stopTracing(EVVELIX, dir + "/http");
        String[] files = dir.list((d, name) -> name.startsWith("http_"));
        assertEquals(1, files.length);
        assertTrue(Arrays.asList(JoinPointMap.getClassesInScenario(dir + "/" + files[0])).contains("num.NumberGuessBean"));
    }

    static String send(String command) throws Exception {
        Socket socket = new Socket("localhost", agentPort);
        // One command per connection, with a line in and a line out.
        new PrintWriter(socket.getOutputStream(), true).println(command);
        String answer = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        socket.close();
        return answer;
    }

    @Test
    public void t4TheNodeAgentStartedByAspectJspTraces() throws Exception {
        assertTrue(get(EVVELIX + "/aspect.jsp", null).contains("Node agent on port " + agentPort));
        assertEquals("Tracing started", send("start"));
        get("http://localhost:8080/examples/jsp/num/numguess.jsp?guess=50", null);
        String answer = send("stop " + dir + "/agent");
        // The answer starts with the trace path, built from the given folder, the host name and
        // _agent_, and its first word is a file that exists.
        assertTrue(answer, answer.startsWith(dir + "/" + InetAddress.getLocalHost().getHostName() + "_agent_"));
        assertTrue(new File(answer.split(" ")[0]).exists());
    }
}
