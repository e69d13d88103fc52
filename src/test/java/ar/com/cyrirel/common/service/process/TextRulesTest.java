/*
 * Unit tests of text message parsing and of the text processes' branches, each process configured
 * from an XML string parsed by xml, which the other test classes also use. logger registers the
 * root logger under the empty service name, and tests in other classes call it before building
 * processes by hand. Results are checked through the process return codes (0 for success, 1 for
 * failure, in these tests) and through the context map that execute changes.
 */
package ar.com.cyrirel.common.service.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ar.com.cyrirel.common.log.ServicesLogManager;
import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.service.message.TxtMessageHeader;
import ar.com.cyrirel.common.service.process.cleaner.UniversalCleaner;
import ar.com.cyrirel.common.service.process.writer.GenericSocketWriter;
import ar.com.cyrirel.common.service.process.writer.TxtSocketWriter;
import ar.com.cyrirel.common.service.process.writer.TxtZippedSocketWriter;

import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.logging.Logger;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reading rules of the text messages, the cleaner's branches and the error paths of the text
 * processes, each configured from its XML element as a controller configures it.
 */
public class TextRulesTest {

    @BeforeClass
    public static void logger() {
        // processes built outside a service log under the empty service name
        ServicesLogManager.addLogger(Logger.getLogger(""));
    }

    public static Element xml(String text) throws Exception {
        // Parses the string with JDOM's SAXBuilder and returns the root element; malformed XML
        // throws and fails the calling test.
        return new SAXBuilder().build(new StringReader(text)).getRootElement();
    }

    @Test
    public void bodyLengthFromTheHeaderWithAndWithoutTheHeaderIncluded() throws Exception {
        TxtMessageHeader plain = new TxtMessageHeader(xml("<header length='6' lengthFieldPos='2' lengthFieldLen='4'/>"));
        // The field is the 4 characters at position 2: "0010" gives 10, "00x0" is not a number and
        // gives 0, and "AB00" is too short to hold the field and gives 0.
        assertEquals(10, plain.getBodyLengthFromString("AB0010"));
        assertEquals(0, plain.getBodyLengthFromString("AB00x0"));
        assertEquals(0, plain.getBodyLengthFromString("AB00"));
        TxtMessageHeader included = new TxtMessageHeader(xml("<header length='6' lengthFieldPos='2' lengthFieldLen='4' lengthIncludesHeader='T'/>"));
        // When the length includes the header, the 6 header characters are taken off: 10 − 6 = 4.
        assertEquals(4, included.getBodyLengthFromString("AB0010"));
        TxtMessageHeader whole = new TxtMessageHeader(xml("<header length='4' lengthFieldPos='0' lengthFieldLen='4'/>"));
        // A length field that covers the whole 4-character header still gives 12.
        assertEquals(12, whole.getBodyLengthFromString("0012"));
    }

    @Test
    public void buildFromStringFollowsTheTemplate() throws Exception {
        TxtMessage byLength = new TxtMessage(xml("<message><header length='6' lengthFieldPos='2' lengthFieldLen='4'/><body/></message>"));
        // Header "AB0003" announces 3, so the body is "abc" and "def" is left out.
        byLength.buildFromString("AB0003abcdef");
        assertEquals("AB0003", byLength.getHeader().getValue());
        assertEquals("abc", byLength.getBody().getValue());
        TxtMessage delimited = new TxtMessage(xml("<message><header startChars='[' stopChars=']'/><body stopChars='#'/></message>"));
        delimited.buildFromString("[H1]cuerpo#");
        assertEquals("H1", delimited.getHeader().getValue());
        assertEquals("cuerpo", delimited.getBody().getValue());
        // getValue puts the start and stop characters back around header and body.
        assertEquals("[H1]cuerpo#", delimited.getValue());
        // With ']' ending both parts, the header stops at the first ']' and the body at the
        // second.
        TxtMessage shared = new TxtMessage(xml("<message><header startChars='[' stopChars=']'/><body stopChars=']'/></message>"));
        shared.buildFromString("[H1]cuerpo]");
        assertEquals("H1", shared.getHeader().getValue());
        assertEquals("cuerpo", shared.getBody().getValue());
        // The delimiters given as character codes 91 and 93 must parse the same as '[' and ']'
        // above.
        TxtMessage byBytes = new TxtMessage(xml("<message><header startCharsValue='91' stopCharsValue='93'/><body stopChars='#'/></message>"));
        byBytes.buildFromString("[H1]cuerpo#");
        assertEquals("H1", byBytes.getHeader().getValue());
        assertEquals("cuerpo", byBytes.getBody().getValue());
    }

    @Test
    public void writersDoNotReuseAFailedOrStaleSocket() throws Exception {
        HashMap ctx = new HashMap();
        ctx.put("msg", new TxtMessage("", "uno"));
        try (ServerSocket server = new ServerSocket(0); Socket broken = new Socket("127.0.0.1", server.getLocalPort());
                Socket peer = server.accept()) {
            TxtZippedSocketWriter zipped = new TxtZippedSocketWriter();
            zipped.configure(xml("<process messageContextKey='msg'><socket contextKey='out' ip='127.0.0.1' port='" + server.getLocalPort() + "'/></process>"));
            // The peer's side is shut for output, so writing on it fails and the first run returns
            // 1.
            broken.shutdownOutput();
            ctx.put("out", broken);
            assertEquals(1, zipped.execute(ctx, true));
            // The second run succeeds on a new connection, and the context now holds a socket
            // other than broken.
            assertEquals(0, zipped.execute(ctx, true));
            assertTrue(ctx.get("out") != broken);
            // Accepts and closes the connection the zipped writer opened on its second run.
            server.accept().close();
            // a refused connection writes nothing on the socket of the run before
            TxtSocketWriter plain = new TxtSocketWriter();
            // No contextKey, so this writer connects on its own at every run.
            plain.configure(xml("<process messageContextKey='msg'><socket ip='127.0.0.1' port='" + server.getLocalPort() + "'/></process>"));
            // Each run gets a copy of the map, so the original keeps only msg and out.
            assertEquals(0, plain.execute(new HashMap(ctx), true));
            try (Socket first = server.accept()) {
                first.setSoTimeout(3000);
                assertEquals('u', first.getInputStream().read());
                // Closing the server makes the next connect fail, and that run must return 1.
                server.close();
                ctx.put("msg", new TxtMessage("", "dos"));
                assertEquals(1, plain.execute(new HashMap(ctx), true));
                Thread.sleep(200);
                // Of the 3 bytes of "uno", one was read above and 2 remain, so nothing of "dos"
                // reached the earlier socket.
                assertEquals(2, first.getInputStream().available());
            }
        }
    }

    @Test
    public void cleanerClosesRemovesEmptiesAndKeepsTheReverseSocket() throws Exception {
        UniversalCleaner cleaner = new UniversalCleaner();
        // s1 and rev are closed and removed, m1 is emptied but kept, m2 removed, k1 kept with a
        // null value, k2 removed; rev is also named as the reverse socket under reverseKey.
        cleaner.configure(xml("<process reverseKey='reverso' reverseSocket='rev'>"
                + "<socket key='s1' close='T' closeDelay='0' delete='T'/>"
                + "<socket key='rev' close='T' closeDelay='0' delete='T'/>"
                + "<message key='m1' delete='F'/><message key='m2' delete='T'/>"
                + "<key key='k1' delete='F'/><key key='k2' delete='T'/></process>"));
        try (ServerSocket server = new ServerSocket(0)) {
            Socket s1 = new Socket("127.0.0.1", server.getLocalPort());
            Socket rev = new Socket("127.0.0.1", server.getLocalPort());
            TxtMessage m1 = new TxtMessage("H", "B");
            // A body length of 5 lets the test see the cleaner reset it to 0.
            m1.getBody().setLength(5);
            HashMap ctx = new HashMap();
            // reverso is present with a null value; with the key present, rev is left open and
            // stays in the map.
            ctx.put("s1", s1); ctx.put("rev", rev); ctx.put("reverso", null);
            ctx.put("m1", m1); ctx.put("m2", new TxtMessage("H", "B"));
            ctx.put("k1", "v"); ctx.put("k2", "v");
            assertEquals(0, cleaner.execute(ctx, true));
            assertTrue(s1.isClosed());
            assertFalse(ctx.containsKey("s1"));
            assertFalse(rev.isClosed());
            assertTrue(ctx.containsKey("rev"));
            assertEquals("", m1.getHeader().getValue());
            assertEquals("", m1.getBody().getValue());
            assertEquals(0, m1.getBody().getLength());
            assertFalse(ctx.containsKey("m2"));
            assertTrue(ctx.containsKey("k1"));
            assertNull(ctx.get("k1"));
            assertFalse(ctx.containsKey("k2"));
            // without the reverse key the same socket is closed; after an error the result is 1
            ctx.remove("reverso");
            // Passing false as the second argument makes the cleaner return 1.
            assertEquals(1, cleaner.execute(ctx, false));
            assertTrue(rev.isClosed());
        }
    }

    @Test
    public void modifierCopiesOrSetsAndFailsOnAWrongFieldAndAMissingSocketFailsTheReader() throws Exception {
        HashMap ctx = new HashMap();
        ctx.put("a", new TxtMessage("HA", "BA"));
        ctx.put("b", new TxtMessage("HB", "BB"));
        TextMessageModifier copy = new TextMessageModifier();
        // Copies a's body into b's: b becomes header "HB" with body "BA".
        copy.configure(xml("<process modifyMessage='b' modifyField='body' fromMessage='a'/>"));
        assertEquals(0, copy.execute(ctx, true));
        assertEquals("HBBA", ((TxtMessage) ctx.get("b")).getValue());
        TextMessageModifier wrong = new TextMessageModifier();
        // "trailer" is neither header nor body, so the run returns 1.
        wrong.configure(xml("<process modifyMessage='b' modifyField='trailer' fromValue='x'/>"));
        assertEquals(1, wrong.execute(ctx, true));
        ar.com.cyrirel.common.service.process.reader.TxtSocketReader noSocket = new ar.com.cyrirel.common.service.process.reader.TxtSocketReader();
        // No socket is stored under "nada", so the reader returns 1.
        noSocket.configure(xml("<process messageContextKey='a'><socket contextKey='nada'/></process>"));
        assertEquals(1, noSocket.execute(ctx, true));
        TextMessageContentReplacer replacer = new TextMessageContentReplacer();
        replacer.configure(xml("<process modifyMessage='a' searchFor='A' replaceWith='Z'/>"));
        assertEquals(0, replacer.execute(ctx, true));
        // Header "HA" keeps its A while body "BA" becomes "BZ".
        assertEquals("HABZ", ((TxtMessage) ctx.get("a")).getValue());
    }

    @Test
    public void genericWriterChoosesTheDestinationByTheGenericKey() throws Exception {
        try (ServerSocket one = new ServerSocket(0); ServerSocket two = new ServerSocket(0)) {
            GenericSocketWriter writer = new GenericSocketWriter();
            // With messageType TEXT, the value at "route" picks the destination; closeAtEnd='T'
            // lets readAllBytes below reach end of stream.
            writer.configure(xml("<process messageContextKey='msg'><socket contextKey='out' ip='127.0.0.1' port='1'/>"
                    + "<messageType>TEXT</messageType><genericKey>route</genericKey><destinations>"
                    + "<destination msgKey='uno' ip='127.0.0.1' port='" + one.getLocalPort() + "' timeOut='1000' closeAtEnd='T'/>"
                    + "<destination msgKey='dos' ip='127.0.0.1' port='" + two.getLocalPort() + "' timeOut='1000' closeAtEnd='T'/>"
                    + "<destination msgKey='nadie' ip='127.0.0.1' port='1' timeOut='1000' closeAtEnd='T'/>"
                    + "</destinations></process>"));
            HashMap ctx = new HashMap();
            ctx.put("msg", new TxtMessage("", "para dos"));
            ctx.put("route", "dos");
            assertEquals(0, writer.execute(ctx, true));
            try (Socket got = two.accept()) {
                got.setSoTimeout(3000);
                assertEquals("para dos", new String(got.getInputStream().readAllBytes()));
            }
            // "nadie" points at port 1 on loopback, where the connection is refused, so the run
            // returns 1.
            ctx.put("route", "nadie");
            assertEquals(1, writer.execute(ctx, true));
        }
    }
}
