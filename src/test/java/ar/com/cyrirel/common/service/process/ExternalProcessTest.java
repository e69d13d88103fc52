/*
 * Tests start and kill an outside program through the psexec and pskill commands found on the
 * PATH, first through the running HeartbeatStart and HeartbeatStop services, then with
 * ExternalProcessStarter and ExternalProcessKiller configured directly. heartbeatRunning checks
 * the process table, and the heartbeat log's size shows whether the program is still writing. The
 * direct test captures standard output to check the printed command line.
 */
package ar.com.cyrirel.common.service.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ar.com.cyrirel.common.log.ServicesLogManager;
import ar.com.cyrirel.common.service.Console;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * Starting and killing a program through psexec and pskill (the stand-ins in stubs/, on the PATH).
 */
public class ExternalProcessTest {

    /** True while a live (not zombie) process named heartbeat exists. */
    private static boolean heartbeatRunning() throws Exception {
        // ps -C selects by command name and stat= prints only the state; grep -qv Z succeeds when
        // any line is not a zombie, so exit code 0 means a live process.
        return new ProcessBuilder("sh", "-c", "ps -C heartbeat -o stat= | grep -qv Z").start().waitFor() == 0;
    }

    @Test
    public void starterServiceRunsTheProgramAndKillerServiceEndsIt() throws Exception {
        File beat = new File("log/heartbeat.log");
        // Deleting the log first means any size it has below was written during this run.
        beat.delete();
        try (Console c = new Console()) {
            c.send("startup HeartbeatStart");
            Thread.sleep(2500);
            assertTrue(heartbeatRunning());
            assertTrue(beat.length() > 0);
            c.send("startup HeartbeatStop");
            // Polls for up to 30 × 100 ms = 3 s for the process to end.
            for (int i = 0; i < 30 && heartbeatRunning(); i++) {
                Thread.sleep(100);
            }
            assertFalse(heartbeatRunning());
            Thread.sleep(200);
            long size = beat.length();
            Thread.sleep(1500);
            // A size unchanged over 1.5 s shows that nothing is writing the log any more.
            assertEquals(size, beat.length());
            c.send("shutdown HeartbeatStop");
            // Running the killer a second time finds no process, and the service logs that it
            // could not remove it.
            c.send("startup HeartbeatStop");
            Console.waitForLog(">> No se pudo eliminar el proceso: heartbeat");
            c.send("shutdown HeartbeatStart HeartbeatStop");
        }
    }

    @Test
    public void theCommandLineHidesThePasswordAndWaitTimeDefaults() throws Exception {
        ServicesLogManager.addLogger(Logger.getLogger(""));
        ExternalProcessStarter starter = new ExternalProcessStarter();
        // waitTime='-3' is not taken; the getter below reports the 5000 default, as it also does
        // for 'x' in the killer.
        starter.configure(TextRulesTest.xml("<process application='true' host='srv01' user='admin' password='clave' waitTime='-3'/>"));
        assertTrue(starter.isConfigured());
        assertEquals(5000, starter.getWaitTime());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The starter prints its command line on standard output, so output is captured and
        // restored in finally.
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(0, starter.execute(new HashMap(), true));
        } finally {
            System.setOut(out);
        }
        // The password is printed as ****, and the application is quoted with a trailing space.
        assertTrue(printed.toString(), printed.toString().startsWith("psexec \\\\srv01 -u admin -p **** -i -d \"true \""));
        ExternalProcessKiller killer = new ExternalProcessKiller();
        killer.configure(TextRulesTest.xml("<process process='nada' waitTime='x'/>"));
        assertTrue(killer.isConfigured());
        assertEquals(5000, killer.getWaitTime());
        ExternalProcessStarter missing = new ExternalProcessStarter();
        // Without an application attribute the starter reports itself not configured.
        missing.configure(TextRulesTest.xml("<process host='srv01'/>"));
        assertFalse(missing.isConfigured());
    }
}
