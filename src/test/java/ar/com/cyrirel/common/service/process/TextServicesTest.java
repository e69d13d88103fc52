/*
 * End-to-end tests of the text services started from the shipped config, each reached through
 * Console.ask on a port from 7001 to 7006 and checked by its reply and by lines in the program's
 * log. servicesUp runs before each test so that services taken down by an earlier test are
 * listening again. askAndClose differs from Console.ask only by ending the request with the
 * client's end of stream.
 */
package ar.com.cyrirel.common.service.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ar.com.cyrirel.common.service.Console;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/**
 * The text services of the shipped config, started with the console's startup and fed over TCP.
 */
public class TextServicesTest {

    @Before
    public void servicesUp() throws Exception {
        Console.ensureUp("Echo", "Replacer", "ZipEcho", "Forward", "LengthEcho", "DelimEcho", "ZipForward");
    }

    @Test
    public void stopBytesEchoServesSeveralInARow() throws Exception {
        for (int i = 0; i < 3; i++) {
            // The trailing newline ends each request and does not come back in the reply.
            assertEquals("linea " + i, Console.ask(7001, "linea " + i + "\n"));
        }
    }

    @Test
    public void bodyLengthFromTheFixedHeaderAndContextDump() throws Exception {
        assertEquals("AB0004hola", Console.ask(7004, "AB0004hola"));
        // The header announces 2, so "chau" is cut to "ch", and the context dump logs header and
        // body separately.
        assertEquals("AB0002ch", Console.ask(7004, "AB0002chau"));
        assertTrue(Console.logs().contains("-VALUE:__HEADER:'AB0002' __BODY:'ch'"));
    }

    @Test
    public void readTimeoutIsLoggedAndTheServiceGoesOn() throws Exception {
        long start = System.currentTimeMillis();
        // Sends nothing, so the service's read timeout closes the connection and read returns -1.
        try (Socket s = new Socket("127.0.0.1", 7004)) {
            s.setSoTimeout(10000);
            assertEquals(-1, s.getInputStream().read());
        }
        // At least 2.5 s must pass, and the timeout line must be in the log.
        assertTrue(System.currentTimeMillis() - start >= 2500);
        assertTrue(Console.logs().contains("TIMEOUT > Se ha superado el tiempo de espera"));
        assertEquals("AB0003uno", Console.ask(7004, "AB0003uno"));
    }

    @Test
    public void startAndStopCharsWithHeaderSetByTheModifier() throws Exception {
        // The reply is "OK" followed by the bracketed request.
        assertEquals("OK[hola]", Console.ask(7005, "[hola]"));
        assertEquals("OK[otra]", Console.ask(7005, "[otra]"));
    }

    /** Sends a request that ends without its stop characters: the client closes its side. */
    private static String askAndClose(int port, String request) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(6000);
            s.getOutputStream().write(request.getBytes());
            // Ends the output stream so the service sees end of input before any stop characters.
            s.shutdownOutput();
            return Console.readAnswer(s);
        }
    }

    @Test
    public void aMessageCutBeforeItsStopCharsKeepsItsText() throws Exception {
        assertEquals("sin fin", askAndClose(7001, "sin fin"));
        // "[hola" has no closing ']', yet the reply equals the one given to "[hola]".
        assertEquals("OK[hola]", askAndClose(7005, "[hola"));
    }

    @Test
    public void forwardReplacesAndAnswersAndSurvivesARefusedDestination() throws Exception {
        // The request goes out to the destination and comes back with "hola" replaced by "chau",
        // no newline, and '#' appended.
        assertEquals("chau mundo#", Console.ask(7002, "hola mundo\n"));
        assertEquals("chau otra vez#", Console.ask(7002, "hola otra vez\n"));
        try (Console c = new Console()) {
            c.send("shutdown Replacer");
            // With Replacer down the destination refuses the connection, the reply is empty, and
            // Forward keeps serving.
            assertEquals("", Console.ask(7002, "hola\n"));
            c.send("startup Replacer");
        }
        assertEquals("chau de nuevo#", Console.ask(7002, "hola de nuevo\n"));
        assertTrue(Console.logs().contains("Ha ocurrido una EXCEPCION al intentar conectarse con el socket destino"));
    }

    @Test
    public void zippedMessageIsRebuiltByTheTemplate() throws Exception {
        // The reply matches the Forward case although the message travels through the zipped
        // services.
        assertEquals("chau zip#", Console.ask(7006, "hola zip\n"));
        assertEquals("chau zip 2#", Console.ask(7006, "hola zip 2\n"));
    }
}
