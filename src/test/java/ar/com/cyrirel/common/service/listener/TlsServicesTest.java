/*
 * Tests send text over TLS to running services: a key store is created with keytool when absent,
 * then echo services on ports 7050 to 7052 that read messages in different ways, and on 7053 a
 * service that forwards through a TLS writer. askTls opens a client socket from the JVM's default
 * SSL factory, writes the request and reads the answer. Two TxtSSLSocketReader classes from
 * different packages are also driven directly against an in-process TLS server socket.
 */
package ar.com.cyrirel.common.service.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ar.com.cyrirel.common.service.Console;
import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.service.process.TextRulesTest;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text over TLS through the shipped TlsEcho, TlsDelim, TlsFixed and TlsForward services. The key
 * store is made with the JDK's keytool at the path the code builds, with the listener's password.
 */
public class TlsServicesTest {

    @BeforeClass
    public static void keyStoreAndServices() throws Exception {
        // A relative path, so it resolves against the working directory; an existing store is
        // reused as it is.
        File keyStore = new File("conf/keystore");
        if (!keyStore.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "servicesmanager", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-keystore", keyStore.getPath(),
                    "-storepass", "<KEYSTORE_PASSWORD>", "-keypass", "<KEYSTORE_PASSWORD>").inheritIO().start();
            // A non-zero exit code from keytool fails the whole class before any service is
            // started.
            assertEquals(0, keytool.waitFor());
        }
        Console.ensureUp("TlsEcho", "TlsDelim", "TlsFixed", "TlsForward");
    }

    static String askTls(int port, String request) throws Exception {
        try (Socket s = SSLSocketFactory.getDefault().createSocket("127.0.0.1", port)) {
            // A 6 s timeout turns a service that never answers into a failure instead of a hang.
            s.setSoTimeout(6000);
            s.getOutputStream().write(request.getBytes());
            s.getOutputStream().flush();
            return Console.readAnswer(s);
        }
    }

    @Test
    public void eachReadWayServesSeveralMessagesInARow() throws Exception {
        for (int i = 1; i <= 2; i++) {
            // Each port must give back its request unchanged, twice, over a new connection each
            // time: on 7050 the header AB0005 announces the five characters of "hola1".
            assertEquals("AB0005hola" + i, askTls(7050, "AB0005hola" + i));
            assertEquals("[tls " + i + "]", askTls(7051, "[tls " + i + "]"));
            assertEquals("HDR" + i + "cuerpo", askTls(7052, "HDR" + i + "cuerpo"));
        }
    }

    @Test
    public void writerOpensATlsSocketToIpPortAndReadsTheAnswerOnIt() throws Exception {
        // Console.ask is plain TCP; the reply comes back wrapped in brackets after going out
        // through the TLS writer.
        assertEquals("[por tls]", Console.ask(7053, "por tls\n"));
        assertEquals("[otra vez]", Console.ask(7053, "otra vez\n"));
    }

    @Test
    public void aSilentClientTimesOutAndTheNextIsServed() throws Exception {
        long start = System.currentTimeMillis();
        // Completes TLS setup but sends nothing; read returns -1 once the service gives up and
        // closes.
        try (Socket s = SSLSocketFactory.getDefault().createSocket("127.0.0.1", 7050)) {
            s.setSoTimeout(10000);
            assertEquals(-1, s.getInputStream().read());
        }
        // At least 2.5 s must pass, showing the close came from the read timeout.
        assertTrue(System.currentTimeMillis() - start >= 2500);
        assertEquals("AB0002ok", askTls(7050, "AB0002ok"));
    }

    @Test
    public void aFixedMessageWithoutHeaderIsReadByBothTlsReaders() throws Exception {
        TextRulesTest.logger();
        // Both classes share a simple name, so they are written fully qualified.
        ar.com.cyrirel.common.service.process.Process[] readers = { new ar.com.cyrirel.common.service.process.reader.TxtSSLSocketReader(),
                new ar.com.cyrirel.daemon.common.process.reader.TxtSSLSocketReader() };
        for (ar.com.cyrirel.common.service.process.Process reader : readers) {
            try (ServerSocket server = SSLServerSocketFactory.getDefault().createServerSocket(0);
                    Socket client = SSLSocketFactory.getDefault().createSocket("127.0.0.1", server.getLocalPort())) {
                // The client writes on its own thread because its first write drives the TLS
                // handshake, which needs the reader reading on the accepted socket at the same
                // time.
                new Thread(() -> {
                    try {
                        client.getOutputStream().write("cuerpo".getBytes());
                        client.getOutputStream().flush();
                    } catch (Exception ex) {
                    }
                }).start();
                try (Socket accepted = server.accept()) {
                    // Header length 0 and body length 6 match "cuerpo" exactly, with a 3 s read
                    // timeout.
                    reader.configure(TextRulesTest.xml("<process messageContextKey='m'><socket contextKey='s' readTimeout='3000'/></process>"));
                    HashMap ctx = new HashMap();
                    ctx.put("s", accepted);
                    ctx.put("m", new TxtMessage(TextRulesTest.xml("<message length='6'><header length='0'/><body length='6'/></message>")));
                    assertEquals(0, reader.execute(ctx, true));
                    assertEquals("cuerpo", ((TxtMessage) ctx.get("m")).getBody().getValue());
                }
            }
        }
    }

    @Test
    public void shutdownAndStartupAgain() throws Exception {
        try (Console c = new Console()) {
            // The shutdown reply lists the services it took down.
            assertTrue(c.send("shutdown TlsEcho").contains("Servicios Bajados: TlsEcho"));
            assertEquals("El servicio TlsEcho ha sido levantado.\r\n", c.send("startup TlsEcho"));
        }
        assertEquals("AB0003sub", askTls(7050, "AB0003sub"));
    }
}
