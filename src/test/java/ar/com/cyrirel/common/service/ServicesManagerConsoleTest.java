/*
 * Sends console commands over Console.PORT to the manager started in @BeforeClass, and reaches the
 * Echo service on port 7001 through echo(). The manager and its services are shared by every test,
 * so each test that stops Echo starts it again before it ends, and later tests can count on it
 * being up. Answers are compared exactly where the console reply is fixed text, including its
 * trailing "\r\n".
 */
package ar.com.cyrirel.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console commands, through the real ServicesManager, ManagerServiceListener and
 * ServicesManagerProcessor over a socket.
 */
public class ServicesManagerConsoleTest {

    @BeforeClass
    public static void start() throws Exception {
        Console.startManager();
    }

    private static String echo(String line) throws Exception {
        // Echo answers "hola\n" with "hola", without the newline.
        return Console.ask(7001, line + "\n");
    }

    @Test
    public void helpListsTheCommands() throws Exception {
        try (Console c = new Console()) {
            String help = c.send("help");
            assertTrue(help, help.contains("startup < serviceName >"));
            assertTrue(help, help.contains("shutdownAll"));
        }
    }

    @Test
    public void listIsSortedWithStatusAndInitServicesAreUp() throws Exception {
        try (Console c = new Console()) {
            String list = c.send("list");
            assertTrue(list, list.contains("Echo\t >> STATUS: UP"));
            // Dropping '\r' before splitting on '\n' leaves one service per line, and the name is
            // the text before the first tab.
            String[] lines = list.replace("\r", "").split("\n");
            String previous = "";
            for (String line : lines) {
                if (line.contains(">> STATUS")) {
                    String name = line.substring(0, line.indexOf('\t'));
                    // A strict less-than rules out duplicate names as well as disorder; previous
                    // starts as "", which sorts before any non-empty name.
                    assertTrue(previous + " < " + name, previous.compareTo(name) < 0);
                    previous = name;
                }
            }
        }
    }

    @Test
    public void unknownCommandAndUnknownServiceAreAnswered() throws Exception {
        try (Console c = new Console()) {
            // The reply names only the first word, foo, not its argument.
            assertEquals("El comando foo no es v\u00e1lido.\r\n", c.send("foo bar"));
            assertEquals("El servicio Nada o su configuracion son inexistentes.\r\n", c.send("startup Nada"));
            assertEquals(" * Servicios Inexistentes: Nada     \r\n", c.send("shutdown Nada"));
        }
    }

    @Test
    public void shutdownFreesThePortAndStartupBringsTheServiceBack() throws Exception {
        try (Console c = new Console()) {
            assertEquals("hola", echo("hola"));
            assertTrue(c.send("shutdown Echo").contains("Servicios Bajados: Echo"));
            assertTrue(c.send("list").contains("Echo\t >> STATUS: DOWN"));
            // After this startup Echo answers two calls in a row, so the port is reopened and the
            // service keeps serving.
            assertEquals("El servicio Echo ha sido levantado.\r\n", c.send("startup Echo"));
            assertEquals("hola otra vez", echo("hola otra vez"));
            assertEquals("segunda", echo("segunda"));
        }
    }

    @Test
    public void startupOfTwoAndShutdownAll() throws Exception {
        try (Console c = new Console()) {
            // shutdownAll first makes the following startup report both services regardless of
            // what earlier tests left running.
            c.send("shutdownAll");
            String up = c.send("startup Echo Forward");
            assertTrue(up, up.contains("El servicio Echo ha sido levantado.") && up.contains("El servicio Forward ha sido levantado."));
            String down = c.send("shutdownAll");
            assertTrue(down, down.contains("Echo") && down.contains("Forward"));
            assertTrue(c.send("list").contains("Echo\t >> STATUS: DOWN"));
            c.send("startup Echo");
            assertEquals("de vuelta", echo("de vuelta"));
        }
    }

    @Test
    public void aSessionOverThePoolIsClosedAndTheConsoleGoesOn() throws Exception {
        Console[] open = new Console[4];
        try {
            for (int i = 0; i < open.length; i++) {
                open[i] = new Console();
                // Each session is proven live with a help command before the next opens.
                open[i].send("help");
            }
            try (Socket fifth = new Socket("127.0.0.1", Console.PORT)) {
                fifth.setSoTimeout(3000);
                // With four sessions held, a fifth connection is closed by the server without
                // data, so read returns -1 before the 3 s timeout.
                assertEquals(-1, fifth.getInputStream().read());
            }
        } finally {
            for (Console c : open) {
                if (c != null) c.close();
            }
        }
        // The pause gives the server time to notice the four closed sessions before a new one is
        // expected to work.
        Thread.sleep(500);
        try (Console c = new Console()) {
            assertTrue(c.send("help").contains("shutdownAll"));
        }
    }

    @Test
    public void exitClosesTheSession() throws Exception {
        try (Console c = new Console(); Socket s = new Socket("127.0.0.1", Console.PORT)) {
            s.setSoTimeout(3000);
            s.getOutputStream().write("exit\r\n".getBytes());
            // After exit the server closes the connection, so read returns -1 instead of timing
            // out.
            assertEquals(-1, s.getInputStream().read());
        }
    }

    @Test
    public void logHoldsTheBufferedLinesThroughTheLoggerConfig() throws Exception {
        // Reads the manager's own log file, which Console.logs skips because it only reads files
        // starting with "Services.".
        String log = new String(Files.readAllBytes(new File("log/ServicesManager.0.log").toPath()));
        assertTrue(log.contains("BUFFERED LOGS"));
        assertTrue(log.contains("Se ha configurado el logueo a ARCHIVO"));
    }
}
