package com.evvelix.aspect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class AspectUtil {

    //EvveLixAspect.jar is named as a Java agent by the start scripts only so that the JVM puts it on the
    //system class path, which the servers' own start scripts reset. The agent does nothing.
    public static void premain(String agentArgs) {
    }

    //starts the node agent which lets tracing of several nodes be started and stopped together.
    //It listens on the given port, or on a free port if it is 0, and reads one line a connection:
    //"start" starts tracing with synchronized indexes, "stop <fileName>" stops tracing, writes
    //the trace files and answers a line for each file with its name and call count.
    public static void startNodeAgent(int port) {
        final ServerSocket serverSocket;
        try {
            serverSocket = new ServerSocket(port);
        }
        catch (IOException e) {
            throw new RuntimeException("The node agent could not listen on port " + port + ": " + e.getMessage());
        }
        System.out.println("*** EvveLix node agent listening on port " + serverSocket.getLocalPort());
        Thread agent = new Thread("EvveLix node agent") {
            public void run() {
                while (true) {
                    try {
                        Socket socket = serverSocket.accept();
                        try {
                            handleCommand(socket);
                        }
                        finally {
                            socket.close();
                        }
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        agent.setDaemon(true);
        agent.start();
    }

    private static boolean syncTimeSet = false;

    private static void handleCommand(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        String command = in.readLine();
        if (command == null) {
            return;
        }
        command = command.trim();
        if (command.equals("start")) {
            //the sync time is set by the first start alone, so that the indexes keep growing from session to session
            if (!syncTimeSet) {
                JoinPointMap.initSyncTime();
                syncTimeSet = true;
            }
            JoinPointMap.clear();
            JoinPointMap.setAddJoinPoint(true);
            out.println("Tracing started");
        }
        else if (command.startsWith("stop ")) {
            JoinPointMap.setAddJoinPoint(false);
            String[][] files = JoinPointMap.writeToFile(command.substring(5).trim());
            if (files == null) {
                out.println("No calls were captured.");
            }
            else {
                for (int i = 0; i < files.length; i++) {
                    out.println(files[i][0] + " " + files[i][1]);
                }
            }
        }
        else {
            out.println("Unknown command: " + command);
        }
    }
}
