/*
 * Exercises the daemons end to end through the file system: each test drops files into watched
 * folders, polls until a daemon consumes them, then checks the state file or the server log
 * through Console. Setup creates the folders and asks Console for all three services before every
 * test. The send helper orders the steps: it clears the old state file, writes the request, writes
 * the dispatcher file that triggers it, then waits for that file's removal and for the answer.
 * Tests share the on-disk folders and the running services, so the tests that stop a service start
 * it again before leaving the try block.
 */
package ar.com.cyrirel.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ar.com.cyrirel.common.service.Console;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/**
 * The file daemons of the shipped config: Daemon (dispatcher folders, estado.rsp) and DaemonSimple
 * (a simple folder with header and detail files), both sending to DaemonServer on 127.0.0.1.
 */
public class DaemonServicesTest {

    /**
     * The folder's name TERM01 also names its dispatcher file, since send builds it from
     * terminal.getName() plus ".dsp".
     */
    static final File TERMINAL = new File("data/daemon/terminals/TERM01");
    static final File DISPATCHER = new File("data/daemon/dispatcher");
    static final File SIMPLE = new File("data/daemon/simple");

    @Before
    public void foldersAndServices() throws Exception {
        new File(TERMINAL, "in").mkdirs();
        DISPATCHER.mkdirs();
        SIMPLE.mkdirs();
        Console.ensureUp("DaemonServer", "Daemon", "DaemonSimple");
    }

    static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes());
    }

    static void waitGone(File f) throws Exception {
        // Polls at most 60 times at 100 ms, about 6 seconds, stopping as soon as the file is gone.
        for (int i = 0; i < 60 && f.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(f.getPath(), f.exists());
        // Leaves another 300 ms after the file disappears before callers check any result.
        Thread.sleep(300);
    }

    /** Drops the terminal's file and its dispatcher file, waits for the answer's state file. */
    static String send(File terminal, File dispatcherDir, String content) throws Exception {
        new File(terminal, "in").mkdirs();
        dispatcherDir.mkdirs();
        File estado = new File(terminal, "estado.rsp");
        // Deleting the previous answer first means the later existence poll only sees the state
        // file for this request.
        estado.delete();
        write(new File(terminal, "in/pedido.txt"), content);
        File dispatcher = new File(dispatcherDir, terminal.getName() + ".dsp");
        // The empty dispatcher file is written after the request, so the request is already in
        // place when it is picked up.
        write(dispatcher, "");
        waitGone(dispatcher);
        // Waits at most 50 × 100 ms; if the state file never appears, readAllBytes throws and the
        // test errors.
        for (int i = 0; i < 50 && !estado.exists(); i++) {
            Thread.sleep(100);
        }
        return new String(Files.readAllBytes(estado.toPath()), "UTF-8");
    }

    static String send(String content) throws Exception {
        return send(TERMINAL, DISPATCHER, content);
    }

    @Test
    public void dispatchedFilesAreSentAndTheStateFileWrittenAlsoWhenTheServerIsDown() throws Exception {
        assertEquals("0: Operaci\u00f3n Ok", send("hola uno"));
        assertFalse(new File(TERMINAL, "in/pedido.txt").exists());
        assertEquals("0: Operaci\u00f3n Ok", send("hola dos"));
        assertTrue(Console.logs().contains("Body leido desde el socket: 'chau dos#'"));
        try (Console c = new Console()) {
            c.send("shutdown DaemonServer");
            // With the server stopped the daemon still writes estado.rsp, now holding code 1.
            assertEquals("1: Operaci\u00f3n Fallida", send("hola tres"));
            c.send("startup DaemonServer");
        }
        assertEquals("0: Operaci\u00f3n Ok", send("hola cuatro"));
    }

    @Test
    public void headerAndDetailFilesOfASimpleFolder() throws Exception {
        // The detail is written before its header, so it already exists when the header is picked
        // up and can be consumed with it.
        write(new File(SIMPLE, "D0007.txt"), "detalle siete");
        File header = new File(SIMPLE, "H0007.txt");
        write(header, "hola cabecera");
        waitGone(header);
        assertFalse(new File(SIMPLE, "D0007.txt").exists());
        // H0008 has no matching D0008, covering a header sent on its own.
        File alone = new File(SIMPLE, "H0008.txt");
        write(alone, "hola sin detalle");
        waitGone(alone);
        Console.waitForLog("Header leido desde el socket: '02000026H0007.txt           0'");
        Console.waitForLog("Body leido desde el socket: 'chau cabeceradetalle siete'");
        Console.waitForLog("Ha identificado la terminal 0008");
    }

    @Test
    public void shutdownStopsTheWatching() throws Exception {
        try (Console c = new Console()) {
            c.send("shutdown Daemon");
            File dispatcher = new File(DISPATCHER, "TERM01.dsp");
            write(dispatcher, "");
            // After a fixed 1.5 s the file must still exist, showing the stopped daemon leaves it
            // untouched.
            Thread.sleep(1500);
            assertTrue(dispatcher.exists());
            c.send("startup Daemon");
            waitGone(dispatcher);
        }
    }
}
