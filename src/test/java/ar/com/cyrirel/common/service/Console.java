package ar.com.cyrirel.common.service;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Assert;

/**
 * Starts the shipped ServicesManager once per test JVM (home = the repository root, config
 * conf/ServicesManager.xml) and talks to its console on 127.0.0.1:7000 as a user would.
 */
public class Console implements AutoCloseable {

    public static final int PORT = 7000;
    private static boolean started = false;

    private final Socket socket;

    public static synchronized void startManager() throws Exception {
        if (!started) {
            System.setProperty("SM.HOME", System.getProperty("user.dir"));
            new java.io.File("log").mkdirs();
            ServicesManager.main(new String[] { "ServicesManager.xml" });
            started = true;
        }
    }

    public Console() throws Exception {
        startManager();
        socket = new Socket("127.0.0.1", PORT);
        socket.setSoTimeout(400);
    }

    /** Starts, through the console, each of the services that list shows DOWN. */
    public static void ensureUp(String... names) throws Exception {
        try (Console c = new Console()) {
            String list = c.send("list");
            for (String name : names) {
                if (!list.contains("\r" + name + "\t >> STATUS: UP")) {
                    c.send("startup " + name);
                }
            }
        }
    }

    /** Sends bytes to a service on 127.0.0.1 and returns its answer (until it closes or goes quiet). */
    public static String ask(int port, String request) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(6000);
            s.getOutputStream().write(request.getBytes());
            return readAnswer(s);
        }
    }

    /** The text of every service log file under log/. */
    public static String logs() throws Exception {
        StringBuilder all = new StringBuilder();
        for (java.io.File f : new java.io.File("log").listFiles()) {
            if (f.getName().startsWith("Services.") && !f.getName().endsWith(".lck")) {
                all.append(new String(java.nio.file.Files.readAllBytes(f.toPath())));
            }
        }
        return all.toString();
    }

    /** Waits up to 5 s for a line that the program logs after the answer the test holds. */
    public static void waitForLog(String text) throws Exception {
        for (int i = 0; i < 50 && !logs().contains(text); i++) {
            Thread.sleep(100);
        }
        Assert.assertTrue(text, logs().contains(text));
    }

    /** Sends one command line and returns everything the console answers until it goes quiet. */
    public String send(String command) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write((command + "\r\n").getBytes());
        out.flush();
        return readAnswer(socket);
    }

    /** Reads until the peer closes or stays quiet for the socket timeout (at most 20 s). */
    public static String readAnswer(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                int c = in.read();
                if (c == -1) break;
                buff.write(c);
            } catch (SocketTimeoutException ex) {
                if (buff.size() > 0) break;
            }
        }
        return buff.toString();
    }

    public void close() throws Exception {
        socket.close();
    }
}
