/*
 * Tests drive the program's binary services over loopback TCP: NAC-framed echoes on port 7020,
 * length-prefixed ISO messages on 7021 and 7022, and the ISO and generic socket writers configured
 * straight from XML. For the socket tests, frame builds a request, answerTo builds the reply the
 * test expects for it, and read blocks until exactly that many bytes arrive or the socket timeout
 * fires. Every test runs after servicesUp, because each one connects to a port that one of those
 * services listens on.
 */
package ar.com.cyrirel.common.service.listener;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ar.com.cyrirel.common.service.Console;
import ar.com.cyrirel.common.service.message.ByteMessage;
import ar.com.cyrirel.common.service.process.TextRulesTest;
import ar.com.cyrirel.common.service.process.writer.GenericSocketWriter;
import ar.com.cyrirel.common.service.process.writer.ISOSocketWriter;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

/**
 * Binary (ISO) messages through the shipped NacEcho, IsoEcho and IsoForward services.
 */
public class IsoServicesTest {

    @Before
    public void servicesUp() throws Exception {
        // Runs before every test, so a test that shut a service down and brought it back still
        // leaves the port served for the next test.
        Console.ensureUp("NacEcho", "IsoEcho", "IsoForward");
    }

    /** A NAC frame: 2-byte big-endian length (type byte included), the type byte, the body. */
    static byte[] frame(int type, int bodyLength) {
        // The length field counts the type byte but not itself, so a 4-byte body gives total 5,
        // sent as 0x00 0x05, in an array of 7 bytes.
        int total = bodyLength + 1;
        byte[] f = new byte[bodyLength + 3];
        // Splits the length big-endian: frame(0x68, 300) has total 301, written as 1 and 45, and
        // the whole frame is 303 bytes.
        f[0] = (byte) (total / 256);
        f[1] = (byte) (total % 256);
        f[2] = (byte) type;
        for (int i = 0; i < bodyLength; i++) {
            // Byte i of the body is 'a' + i mod 26, so bodies longer than 26 repeat the alphabet.
            f[i + 3] = (byte) ('a' + i % 26);
        }
        return f;
    }

    /** The answer NacEcho gives: the frame with its own 2-byte length in front. */
    static byte[] answerTo(byte[] frame) {
        // The prefix is the frame's full length, type and old length bytes included: for the
        // 303-byte frame it is 1 and 47.
        byte[] a = new byte[frame.length + 2];
        a[0] = (byte) (frame.length / 256);
        a[1] = (byte) (frame.length % 256);
        System.arraycopy(frame, 0, a, 2, frame.length);
        return a;
    }

    static byte[] read(Socket s, int n) throws Exception {
        byte[] b = new byte[n];
        // readFully waits for all n bytes; it throws on end of stream before that, and on timeout
        // when the socket has one set.
        new DataInputStream(s.getInputStream()).readFully(b);
        return b;
    }

    @Test
    public void nacFramesOnOneConnectionAreAnsweredAndBadOnesDropped() throws Exception {
        // A second connection on the same port checks that the service answers it while the first
        // one stays open.
        try (Socket s = new Socket("127.0.0.1", 7020); Socket other = new Socket("127.0.0.1", 7020)) {
            // Without the timeout a missing answer would hang the test instead of failing it.
            s.setSoTimeout(5000);
            other.setSoTimeout(5000);
            OutputStream out = s.getOutputStream();
            byte[] first = frame(0x60, 4);
            out.write(first);
            assertArrayEquals(answerTo(first), read(s, first.length + 2));
            // A frame with an empty body and then a frame whose length field is zero; the next
            // bytes read must be the answer to big, so neither of these may get a reply.
            out.write(frame(0x61, 0));
            out.write(new byte[] { 0, 0, 0x60 });
            byte[] big = frame(0x68, 300);
            out.write(big);
            byte[] bigAnswer = read(s, big.length + 2);
            // 303 = 1 × 256 + 47, the two length bytes of the reply.
            assertEquals(1, bigAnswer[0]);
            assertEquals(47, bigAnswer[1]);
            assertArrayEquals(answerTo(big), bigAnswer);
            byte[] fromOther = frame(0x60, 2);
            other.getOutputStream().write(fromOther);
            assertArrayEquals(answerTo(fromOther), read(other, fromOther.length + 2));
            byte[] split = frame(0x60, 3);
            // Sends one byte, flushes and pauses, so the service sees only half of the length
            // field and has to wait for the rest.
            out.write(split, 0, 1);
            out.flush();
            Thread.sleep(200);
            out.write(split, 1, split.length - 1);
            assertArrayEquals(answerTo(split), read(s, split.length + 2));
        }
    }

    @Test
    public void shutdownOfTheNacServiceFreesItsPort() throws Exception {
        try (Console c = new Console()) {
            c.send("shutdown NacEcho");
            // The startup reply is the console's confirmation text ending in CRLF.
            assertEquals("El servicio NacEcho ha sido levantado.\r\n", c.send("startup NacEcho"));
        }
        // A fresh connection after the restart shows that the port was released and bound again.
        try (Socket s = new Socket("127.0.0.1", 7020)) {
            s.setSoTimeout(5000);
            byte[] f = frame(0x60, 1);
            s.getOutputStream().write(f);
            assertArrayEquals(answerTo(f), read(s, f.length + 2));
        }
    }

    @Test
    public void isoReaderAndWriterOnTheSocketAndToAnIpPort() throws Exception {
        // A 2-byte length of 3 followed by the three body bytes; the echo returns the whole
        // message, length included.
        byte[] msg = { 0, 3, 'I', 'S', 'O' };
        // 7022 appears twice, so two separate connections in a row go through the forwarding
        // service.
        for (int port : new int[] { 7021, 7022, 7022 }) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                s.setSoTimeout(5000);
                s.getOutputStream().write(msg);
                assertArrayEquals(msg, read(s, msg.length));
            }
        }
        try (Socket s = new Socket("127.0.0.1", 7021)) {
            s.setSoTimeout(5000);
            // The cut falls inside the body: the length and 'I' go first, "SO" follows after the
            // pause.
            s.getOutputStream().write(msg, 0, 3);
            s.getOutputStream().flush();
            Thread.sleep(200);
            s.getOutputStream().write(msg, 3, 2);
            assertArrayEquals(msg, read(s, msg.length));
        }
        try (Socket s = new Socket("127.0.0.1", 7021)) {
            s.setSoTimeout(5000);
            // A zero length field gets no answer: the service closes the connection, read returns
            // -1, and the discard line is logged.
            s.getOutputStream().write(new byte[] { 0, 0 });
            assertEquals(-1, s.getInputStream().read());
        }
        assertTrue(Console.logs().contains("[ISO READER] Paquete Descartado. Size 0"));
    }

    @Test
    public void isoWriterClosesASocketThatNoContextKeyKeeps() throws Exception {
        TextRulesTest.logger();
        try (ServerSocket dest = new ServerSocket(0)) {
            ISOSocketWriter writer = new ISOSocketWriter();
            // The socket element has no contextKey, so the writer opens its own connection to the
            // ephemeral port of dest.
            writer.configure(TextRulesTest.xml("<process messageContextKey='msg'><socket ip='127.0.0.1' port='" + dest.getLocalPort() + "'/></process>"));
            ByteMessage msg = new ByteMessage();
            msg.setValue(new byte[] { 0, 1, 7 });
            HashMap ctx = new HashMap();
            ctx.put("msg", msg);
            assertEquals(0, writer.execute(ctx, true));
            try (Socket got = dest.accept()) {
                got.setSoTimeout(3000);
                // readAllBytes returns only at end of stream, so the assertion passes only once
                // the writer has closed its socket.
                assertArrayEquals(msg.getValue(), got.getInputStream().readAllBytes());
            }
        }
    }

    @Test
    public void genericWriterInBinaryMode() throws Exception {
        TextRulesTest.logger();
        try (ServerSocket dest = new ServerSocket(0)) {
            GenericSocketWriter writer = new GenericSocketWriter();
            // With messageType BINARY the value at genericKey "route" picks the destination whose
            // msgKey matches, and closeAtEnd='T' closes that connection after the write.
            writer.configure(TextRulesTest.xml("<process messageContextKey='msg'><socket contextKey='out' ip='127.0.0.1' port='1'/>"
                    + "<messageType>BINARY</messageType><genericKey>route</genericKey><destinations>"
                    + "<destination msgKey='iso' ip='127.0.0.1' port='" + dest.getLocalPort() + "' timeOut='1000' closeAtEnd='T'/>"
                    + "</destinations></process>"));
            ByteMessage msg = new ByteMessage();
            msg.setValue(new byte[] { 0, 2, 1, (byte) 0xFF });
            HashMap ctx = new HashMap();
            ctx.put("msg", msg);
            // "iso" matches the only destination, which is dest.
            ctx.put("route", "iso");
            assertEquals(0, writer.execute(ctx, true));
            try (Socket got = dest.accept()) {
                assertArrayEquals(msg.getValue(), got.getInputStream().readAllBytes());
            }
        }
    }
}
