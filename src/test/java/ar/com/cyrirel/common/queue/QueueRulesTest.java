/*
 * Builds SortedQueue, UnsortedMap, their readers and both listener kinds from inline XML, then
 * asserts on what each one returns, with no running manager. Readers and listeners get only a
 * queue name, so each test configures the queue under that name before the reader or listener that
 * uses it. listener() gives every listener a context whose serviceName is "rules" and registers a
 * logger of that name before configure; timer() builds on it with an empty controller. Queue names
 * differ per test, so no test reads another's elements.
 */
package ar.com.cyrirel.common.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ar.com.cyrirel.common.log.ServicesLogManager;
import ar.com.cyrirel.common.service.listener.Listener;
import ar.com.cyrirel.common.service.listener.QueueListener;
import ar.com.cyrirel.common.service.listener.TimeListener;
import ar.com.cyrirel.common.service.process.reader.SortedQueueReader;
import ar.com.cyrirel.common.service.process.reader.UnsortedMapReader;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

/**
 * The rules the queue jobs rest on: FIFO and LIFO order, the map's late answer, the waiting
 * timeout's edge and the timer's units and defaults.
 */
public class QueueRulesTest {

    /**
     * Single quotes are valid XML attribute delimiters, which keeps the Java literals free of
     * escaped double quotes.
     */
    static Element xml(String text) throws Exception {
        return new SAXBuilder().build(new StringReader(text)).getRootElement();
    }

    @Test
    public void colaIsFifoAndPilaIsLifo() throws Exception {
        SortedQueue cola = new SortedQueue();
        cola.configure(xml("<queue name='rules.cola'/>"));
        SortedQueue pila = new SortedQueue();
        pila.configure(xml("<queue name='rules.pila' kind='pila'/>"));
        for (String s : new String[] { "a", "b", "c" }) {
            cola.put(s);
            pila.put(s);
        }
        // Putting a, b, c gives a first from the plain queue, but c and then b from the one
        // configured with kind='pila'.
        assertEquals("a", cola.getNext());
        assertEquals("c", pila.getNext());
        assertEquals("b", pila.getNext());
        // A never-configured, empty queue answers getNext with null instead of blocking or
        // throwing.
        assertNull(new SortedQueue().getNext());
    }

    @Test
    public void aLateAnswerIsDropped() throws Exception {
        UnsortedMap map = new UnsortedMap();
        map.configure(xml("<queue name='rules.map'/>"));
        Object answer = new Object();
        map.putWithKey("run1", answer);
        assertSame(answer, map.getByKey("run1"));
        // Asking for "run2" before anything was put under it returns null, and the put that
        // follows leaves no entry: hasKey is false and size is 0. The 0 also shows that the
        // earlier getByKey removed "run1".
        assertNull(map.getByKey("run2"));
        map.putWithKey("run2", new Object());
        assertFalse(map.hasKey("run2"));
        assertEquals(0, map.size());
    }

    @Test
    public void anElementIsRefusedAtTheWaitingTimeout() throws Exception {
        ServicesLogManager.addLogger(Logger.getLogger(""));
        new SortedQueue().configure(xml("<queue name='rules.wait'/>"));
        SortedQueueReader reader = new SortedQueueReader();
        // queueWaitingTimeout is 60000 ms, and queueEnterTime holds epoch milliseconds as a
        // String.
        reader.configure(xml("<process queueName='rules.wait' queueWaitingTimeout='60000'/>"));
        HashMap element = new HashMap();
        element.put("queueEnterTime", String.valueOf(System.currentTimeMillis() - 1000));
        element.put("dato", "del elemento");
        element.put("propio", "del elemento");
        HashMap ctx = new HashMap();
        ctx.put("propio", "del contexto");
        ctx.put("queueElement", element);
        // An element that entered 1000 ms ago is accepted. Its keys are copied into the context,
        // except that "propio", already in the context, keeps the context's value; the element
        // itself lands under "queueObject".
        assertEquals(0, reader.execute(ctx, true));
        assertEquals("del elemento", ctx.get("dato"));
        assertEquals("del contexto", ctx.get("propio"));
        assertSame(element, ctx.get("queueObject"));
        element.put("queueEnterTime", String.valueOf(System.currentTimeMillis() - 60000));
        // An enter time 60000 ms back (plus the few ms elapsed) is refused with 1, so reaching the
        // timeout counts as expired. The context is a HashMap copy because execute writes into it,
        // and the singletonMap alone cannot take writes.
        assertEquals(1, reader.execute(new HashMap(java.util.Collections.singletonMap("queueElement", element)), true));
    }

    private static <T extends Listener> T listener(T l, String attributes, String controller) throws Exception {
        HashMap ctx = new HashMap();
        ctx.put("serviceName", "rules");
        ServicesLogManager.addLogger(Logger.getLogger("rules"));
        l.setServiceContext(ctx);
        // configure returns a boolean, asserted true. The pool allows one active object and waits
        // 1 for it; the controller XML follows the pool block.
        assertTrue(l.configure(xml("<listener " + attributes + "><pool><maxActive>1</maxActive><maxIdle>1</maxIdle>"
                + "<minIdle>0</minIdle><maxWait>1</maxWait><whenExhaustedAction>0</whenExhaustedAction></pool>" + controller + "</listener>")));
        return l;
    }

    private static TimeListener timer(String attributes) throws Exception {
        return listener(new TimeListener(), attributes, "<controller/>");
    }

    /**
     * Without startTime, run() logs no "Se obtuvo un Controller"; with startTime='now' it does.
     */
    @Test
    public void aTimerWithoutStartTimeLaunchesNoFirstController() throws Exception {
        StringBuffer seen = new StringBuffer();
        Logger log = Logger.getLogger("rules");
        // Level ALL lets fine-grained records reach the handler; the handler is removed in finally
        // because loggers are JVM-wide and would keep collecting in later tests.
        log.setLevel(Level.ALL);
        Handler handler = new Handler() {
            public void publish(LogRecord r) { seen.append(r.getMessage()).append('\n'); }
            public void flush() { }
            public void close() { }
        };
        log.addHandler(handler);
        try {
            // run() executes on the test thread, so every line it logs is already in seen when the
            // assertion reads it.
            timer("").run();
            assertFalse(seen.toString(), seen.toString().contains("Se obtuvo un Controller"));
            timer("startTime='now'").run();
            assertTrue(seen.toString(), seen.toString().contains("Se obtuvo un Controller"));
        } finally {
            log.removeHandler(handler);
        }
    }

    @Test
    public void anElementWaitsWhileItsControllerQueueIsMissing() throws Exception {
        SortedQueue in = new SortedQueue();
        in.configure(xml("<queue name='rules.in'/>"));
        // The controller names 'rules.none', a queue this test never configures.
        QueueListener l = listener(new QueueListener(), "registerInQueue='rules.in'", "<controller registerInQueue='rules.none'/>");
        l.start();
        for (String element : new String[] { "elemento", "otro" }) {
            // put runs on a daemon thread joined for 3 s, so a put that blocks fails the assertion
            // without holding the JVM open. The 300 ms pause gives the listener a chance to take
            // the element before the next put.
            Thread producer = new Thread(() -> in.put(element));
            producer.setDaemon(true);
            producer.start();
            producer.join(3000);
            assertFalse("put no volvio", producer.isAlive());
            Thread.sleep(300);
        }
        l.shutdown();
        l.join(2000);
        // Both elements are still in the queue after shutdown, in put order.
        assertEquals(2, in.size());
        assertEquals("elemento", in.getNext());
    }

    @Test
    public void theMapReaderPutsTheAnswerInItsOwnContext() throws Exception {
        ServicesLogManager.addLogger(Logger.getLogger(""));
        UnsortedMap map = new UnsortedMap();
        map.configure(xml("<queue name='rules.answers'/>"));
        UnsortedMapReader reader = new UnsortedMapReader();
        reader.configure(xml("<process queueName='rules.answers' queueProcessTimeout='1'/>"));
        // The reader looks up its answer under the controller run id, so the map entry uses the
        // same "run9".
        reader.setControllerRunId("run9");
        HashMap answer = new HashMap();
        answer.put("response", "chau");
        map.putWithKey("run9", answer);
        HashMap ctx = new HashMap();
        assertEquals(0, reader.execute(ctx, true));
        // The answer's entries are copied into the context passed to execute, so "response" is
        // read from ctx.
        assertEquals("chau", ctx.get("response"));
    }

    @Test
    public void aConsumerTakesWhatAProducerPutsWithoutLosingAny() throws Exception {
        SortedQueue cola = new SortedQueue();
        UnsortedMap map = new UnsortedMap();
        // One producer fills both structures with 50000 values while this thread polls without
        // blocking.
        int n = 50000;
        Thread producer = new Thread(() -> {
            for (int i = 0; i < n; i++) {
                cola.put(i);
                map.putWithKey("k" + i, i);
            }
        });
        producer.start();
        Set fromCola = new HashSet();
        Set fromMap = new HashSet();
        long end = System.currentTimeMillis() + 10000;
        int next = 0;
        while ((fromCola.size() < n || next < n) && System.currentTimeMillis() < end) {
            if (!cola.empty()) fromCola.add(cola.getNext());
            // next advances only after "k" + next exists, so keys are read in order k0, k1, ...
            // and each once; a lost value leaves a set below n. The 10 s deadline bounds the loop
            // if something is lost.
            if (next < n && map.hasKey("k" + next)) fromMap.add(map.getByKey("k" + next++));
        }
        producer.join();
        assertEquals(n, fromCola.size());
        assertEquals(n, fromMap.size());
    }

    @Test
    public void timerUnitsAndDefaults() throws Exception {
        // Values scale by unit: interval 3 with unit S gives 3000 ms, maxDeviation 1 gives 1000
        // ms, and startTime 'now' is stored as 0.
        TimeListener s = timer("startTime='now' interval='3' maxDeviation='1' unit='S'");
        assertEquals(0L, s.getStartTime());
        assertEquals(3000L, s.getInterval());
        assertEquals(1000L, s.getMaxDeviation());
        assertEquals(7200000L, timer("startTime='now' interval='2' unit='H'").getInterval());
        assertEquals(86400000L, timer("startTime='now' interval='1' unit='D'").getInterval());
        // Interval 1 with unit 'minuto' comes back as 60000 ms.
        assertEquals(60000L, timer("startTime='now' interval='1' unit='minuto'").getInterval());
        TimeListener once = timer("startTime='17/12/2030 10:00:00'");
        // A dated startTime is parsed as dd/MM/yyyy HH:mm:ss in the default time zone, and with no
        // interval it stays 0.
        assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse("17/12/2030 10:00:00").getTime(), once.getStartTime());
        assertEquals(0L, once.getInterval());
        // maxDeviation 2 against interval 2 comes back 0, while 1 against 3 was kept; an
        // unparseable startTime yields -1.
        assertEquals(0L, timer("startTime='now' interval='2' maxDeviation='2' unit='S'").getMaxDeviation());
        assertEquals(-1L, timer("startTime='manana'").getStartTime());
    }
}
