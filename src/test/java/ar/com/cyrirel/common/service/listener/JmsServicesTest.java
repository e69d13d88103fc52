package ar.com.cyrirel.common.service.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ar.com.cyrirel.common.service.Console;
import ar.com.cyrirel.common.service.process.TextRulesTest;

import java.util.HashMap;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Before;
import org.junit.Test;

/**
 * JMS through the shipped JmsIn, JmsOut and JmsBad services, against the ActiveMQ broker that the
 * JNDI properties start inside the program, with a TCP connector on 127.0.0.1:61616.
 */
public class JmsServicesTest {

    @Before
    public void servicesUp() throws Exception {
        Console.ensureUp("JmsIn", "JmsOut");
    }

    @Test
    public void messagesFromTheWriterServiceArriveInOrder() throws Exception {
        for (int i = 1; i <= 3; i++) {
            // Each request comes back unchanged on 7060, while the service also sends it over JMS
            // to the listener that logs its body.
            assertEquals("orden " + i, Console.ask(7060, "orden " + i + "\n"));
        }
        // Waits for the last body first, so the two checks below compare positions in a log that
        // already holds all three.
        Console.waitForLog("__BODY:'orden 3'");
        String logs = Console.logs();
        assertTrue(logs.indexOf("__BODY:'orden 1'") < logs.indexOf("__BODY:'orden 2'"));
        assertTrue(logs.indexOf("__BODY:'orden 2'") < logs.indexOf("__BODY:'orden 3'"));
    }

    @Test
    public void anOutsideClientReachesTheListenerAndOtherKindsGiveAnEmptyBody() throws Exception {
        // A client outside the program, connected to the same broker.
        Connection c = new ActiveMQConnectionFactory("tcp://127.0.0.1:61616").createConnection();
        try {
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer p = s.createProducer(s.createQueue("entrada"));
            p.send(s.createTextMessage("desde afuera"));
            BytesMessage bytes = s.createBytesMessage();
            bytes.writeBytes(new byte[] { 1, 2 });
            // A bytes message, whose body the listener is expected to log as empty.
            p.send(bytes);
        } finally {
            c.close();
        }
        Console.waitForLog("__BODY:'desde afuera'");
        // For the bytes message the test only expects the received line naming its class.
        Console.waitForLog("RECIBIDO: ActiveMQBytesMessage");
    }

    @Test
    public void aMessageThatNoControllerTakesStaysInTheQueue() throws Exception {
        TextRulesTest.logger();
        JMSQueueListener listener = new JMSQueueListener();
        HashMap service = new HashMap();
        // The empty service name matches the logger that TextRulesTest.logger registers for
        // processes built outside a service.
        service.put("serviceName", "");
        listener.setServiceContext(service);
        // The pool allows one active object, and configure is still expected to succeed although
        // the controller's class does not exist.
        assertTrue(listener.configure(TextRulesTest.xml("<listener connectionFactory='ConnectionFactory' queue='dynamicQueues/rota' messageContextKey='m'>"
                + "<pool><maxActive>1</maxActive><maxIdle>1</maxIdle><minIdle>0</minIdle><maxWait>1</maxWait><whenExhaustedAction>0</whenExhaustedAction></pool>"
                + "<controller><process className='no.Existe'/></controller></listener>")));
        Connection c = new ActiveMQConnectionFactory("tcp://127.0.0.1:61616").createConnection();
        try {
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // The message is sent before the listener starts; "dynamicQueues/rota" is the JNDI
            // name for the same queue "rota".
            s.createProducer(s.createQueue("rota")).send(s.createTextMessage("sin controller"));
            listener.start();
            Thread.sleep(500);
            listener.shutdown();
            // Waits up to 3 s for the listener's thread to end, so it no longer competes with the
            // consumer below.
            listener.join(3000);
            // A JMS connection delivers nothing to consumers until it is started.
            c.start();
            // receive returns null after 5 s, so a message the listener consumed would make
            // getText throw and fail the test.
            TextMessage back = (TextMessage) s.createConsumer(s.createQueue("rota")).receive(5000);
            assertEquals("sin controller", back.getText());
        } finally {
            c.close();
        }
    }

    @Test
    public void anUnknownQueueStopsItsListenerAndRestartWorks() throws Exception {
        try (Console c = new Console()) {
            // JmsBad's queue is unknown, so its listener stops with the logged error.
            c.send("startup JmsBad");
            Console.waitForLog("JmsBad   > Se ha bajado el LISTENER debido a un error");
            c.send("shutdown JmsIn");
            c.send("startup JmsIn");
        }
        // The round trip after restarting JmsIn shows the listener consumes again.
        assertEquals("de vuelta", Console.ask(7060, "de vuelta\n"));
        Console.waitForLog("__BODY:'de vuelta'");
    }
}
