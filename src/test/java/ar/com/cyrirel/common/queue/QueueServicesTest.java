/*
 * Runs against the one ServicesManager that Console starts per JVM and the services of its shipped
 * config. Requests go to port 7010 through Console.ask, which reads until the peer closes or goes
 * quiet; console commands and log files show the rest. Because the manager is shared, each test
 * first puts the services it needs in the right state with ensureUp or startup.
 */
package ar.com.cyrirel.common.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ar.com.cyrirel.common.service.Console;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * The queue services of the shipped config: request/response through reqQueue and respMap, and a
 * TimeListener reading a folder into a stack that a QueueListener dumps.
 */
public class QueueServicesTest {

    @Test
    public void requestsAreAnsweredThroughTheMapOneEach() throws Exception {
        Console.ensureUp("ReqResp", "ReqWorker");
        // Each "hola X" line is answered "chau X" followed by '#'.
        assertEquals("chau uno#", Console.ask(7010, "hola uno\n"));
        assertEquals("chau dos#", Console.ask(7010, "hola dos\n"));
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> answers = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            final int n = i;
            answers.add(pool.submit(() -> Console.ask(7010, "hola " + n + "\n")));
        }
        for (int i = 0; i < 4; i++) {
            // Four concurrent requests are checked by index, so an answer routed to the wrong
            // request fails.
            assertEquals("chau " + i + "#", answers.get(i).get());
        }
        pool.shutdown();
    }

    @Test
    public void withoutAWorkerTheControllerIsInvalidatedAndServingGoesOn() throws Exception {
        Console.ensureUp("ReqResp", "ReqWorker");
        try (Console c = new Console()) {
            c.send("shutdown ReqWorker");
            long start = System.currentTimeMillis();
            // With ReqWorker down, the answer is just "#", arriving after at least 2900 ms.
            assertEquals("#", Console.ask(7010, "hola nadie\n"));
            assertTrue(System.currentTimeMillis() - start >= 2900);
            Console.waitForLog("El Thread (FlowController) ha sido INVALIDADO");
            Thread.sleep(3000);
            c.send("startup ReqWorker");
        }
        assertEquals("chau otra vez#", Console.ask(7010, "hola otra vez\n"));
    }

    @Test
    public void timerReadsTheFolderIntoTheStackUntilShutdown() throws Exception {
        File in = new File("data/in");
        in.mkdirs();
        File file = new File(in, "ticker-test.txt");
        Files.write(file.toPath(), "contenido del ticker\n".getBytes());
        try (Console c = new Console()) {
            c.send("startup Ticker FileDump");
            Thread.sleep(2500);
            c.send("shutdown Ticker FileDump");
            // split with limit -1 keeps trailing empties, so the piece count is one more than the
            // activations; an equal count 2.5 s later shows the timer stopped at shutdown.
            int runs = Console.logs().split("Ticker_1   > FlowController ACTIVADO", -1).length;
            Thread.sleep(2500);
            assertEquals(runs, Console.logs().split("Ticker_1   > FlowController ACTIVADO", -1).length);
        } finally {
            file.delete();
        }
        // The file's content appears in the dump log as the message body.
        assertTrue(Console.logs().contains("__BODY:'contenido del ticker'"));
    }
}
