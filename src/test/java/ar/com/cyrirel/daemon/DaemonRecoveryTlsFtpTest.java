/*
 * Runs the daemon's recovery, TLS, compressed and FTP paths: it starts services through Console,
 * drops request files into watched folders, and checks replies, file deletion and log lines.
 * dispatch() sends content for terminal TERM02 through the rdispatcher folder. Recovery
 * evaluation, the recovery-flag rewrite and the FTP login check are also driven directly on
 * hand-built context maps, with a FakeFtpServer on port 2121 as the FTP peer.
 */
package ar.com.cyrirel.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ar.com.cyrirel.common.service.Console;
import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.service.listener.TlsServicesTest;
import ar.com.cyrirel.common.service.process.TextRulesTest;
import ar.com.cyrirel.daemon.common.Constants;
import ar.com.cyrirel.daemon.common.process.FTPValidateProcess;
import ar.com.cyrirel.daemon.common.process.RecoveryEvaluatorProcess;
import ar.com.cyrirel.daemon.common.protocolAdapter.RecoveryRequestMessageProtocolAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * The daemon's recovery files, TLS and compressed answers, and FTP check, through the shipped
 * DaemonRecovery, DaemonTls, DaemonZip and DaemonFtp services and their processes.
 */
public class DaemonRecoveryTlsFtpTest {

    static final File TERMINAL = new File("data/daemon/terminals/TERM02");
    static final File RECOVERY = new File("data/daemon/recovery");

    static String dispatch(String content) throws Exception {
        return DaemonServicesTest.send(TERMINAL, new File("data/daemon/rdispatcher"), content);
    }

    @Test
    public void aPendingRecoveryIsResentAndDeletedWhenResolved() throws Exception {
        // The recovery folder must exist before the services start.
        RECOVERY.mkdirs();
        Console.ensureUp("DaemonServer", "DaemonRecovery");
        // No pending .rev file exists yet, so this round trip involves no recovery.
        assertEquals("0: Operaci\u00f3n Ok", dispatch("hola sin reverso"));
        File pending = new File(RECOVERY, "TERM02.rev");
        DaemonServicesTest.write(pending, "01000012pendiente.txt       0hola reverso");
        // The next dispatch first resends the pending recovery and deletes it; the logs show its
        // header going out with the final flag character changed from 0 to 1.
        assertEquals("0: Operaci\u00f3n Ok", dispatch("hola con reverso"));
        assertFalse(pending.exists());
        String logs = Console.logs();
        assertTrue(logs.contains("Header leido desde el socket: '01000012pendiente.txt       1'"));
        assertTrue(logs.contains("Body leido desde el socket: 'chau reverso'"));
        assertTrue(logs.contains("Body leido desde el socket: 'chau con reverso'"));
    }

    @Test
    public void theRecoveryFlagDecidesWhetherTheFileIsKept() throws Exception {
        TextRulesTest.logger();
        RecoveryEvaluatorProcess evaluator = new RecoveryEvaluatorProcess();
        // The first two parameters name the context keys of the request and response messages.
        evaluator.configure(TextRulesTest.xml("<process><parameters><parameter value='req'/><parameter value='resp'/><parameter value='ok'/></parameters></process>"));
        File file = File.createTempFile("TERM", ".rev");
        HashMap ctx = new HashMap();
        HashMap info = new HashMap();
        // The header info for recoveryFlag is a three-item list, as the header-building adapters
        // produce.
        info.put("recoveryFlag", Arrays.asList("recoveryFlag", "3", "1"));
        ctx.put(Constants.DAEMON_HEADER_INFO_MAP, info);
        ctx.put("resp", new TxtMessage("ABC0", "x"));
        // With no recovery file in the context, the evaluator returns 0.
        assertEquals(0, evaluator.execute(ctx, true));
        ctx.put(Constants.DAEMON_RECOVERY_FILE, file);
        // Only the responses' fourth header character differs ("ABC0" versus "ABC1"), and that
        // character decides the outcome: return 1 and keep the file, or return 0 and delete it.
        assertEquals(1, evaluator.execute(ctx, false));
        assertTrue(file.exists());
        ctx.put("resp", new TxtMessage("ABC1", "x"));
        assertEquals(0, evaluator.execute(ctx, false));
        assertFalse(file.exists());
        RecoveryRequestMessageProtocolAdapter request = new RecoveryRequestMessageProtocolAdapter();
        request.configure(TextRulesTest.xml("<process recoveryRequestKey='req'><recoveryFlagInitPosition>2</recoveryFlagInitPosition><recoveryFlagSize>2</recoveryFlagSize></process>"));
        ctx.put("req", new TxtMessage());
        ctx.put(Constants.DAEMON_FILE_CONTENT, new StringBuffer("AB00CD"));
        // The two characters at position 2 of "AB00CD" are replaced by a single "1", giving
        // "AB1CD" as the request body.
        assertEquals(0, request.execute(ctx, true));
        assertEquals("AB1CD", ((TxtMessage) ctx.get("req")).getBody().getValue());
    }

    @Test
    public void tlsAndCompressedAnswers() throws Exception {
        // The key store must exist before the TLS services start.
        TlsServicesTest.keyStoreAndServices();
        Console.ensureUp("DaemonTlsServer", "DaemonZipServer", "DaemonTls", "DaemonZip");
        for (String kind : new String[] { "tls", "zip" }) {
            File dir = new File("data/daemon/" + kind);
            dir.mkdirs();
            File file = new File(dir, "pedido.txt");
            DaemonServicesTest.write(file, "hola " + kind);
            // Waiting for the file to disappear shows that the service picked it up, before the
            // logs are checked.
            DaemonServicesTest.waitGone(file);
        }
        Console.waitForLog("Mensaje leido desde el socket: '01000008pedido.txt          0'");
        Console.waitForLog("Mensaje leido desde el socket: 'chau tls'");
        Console.waitForLog("__BODY:'chau zip'");
    }

    private static int ftp(String pass, int port) throws Exception {
        FTPValidateProcess check = new FTPValidateProcess();
        check.configure(TextRulesTest.xml("<process><host>127.0.0.1</host><port>" + port + "</port><user>daemon</user><pass>" + pass + "</pass></process>"));
        return check.execute(new HashMap(), true);
    }

    @Test
    public void theFtpLoginIsCheckedBeforeSending() throws Exception {
        TextRulesTest.logger();
        FakeFtpServer server = new FakeFtpServer();
        server.setServerControlPort(2121);
        server.addUserAccount(new UserAccount("daemon", "daemon", "/"));
        UnixFakeFileSystem fs = new UnixFakeFileSystem();
        fs.add(new DirectoryEntry("/"));
        server.setFileSystem(fs);
        server.start();
        try {
            // The right password returns 0 and a wrong one returns 1.
            assertEquals(0, ftp("daemon", 2121));
            assertEquals(1, ftp("otra", 2121));
            Console.ensureUp("DaemonServer", "DaemonFtp");
            File dir = new File("data/daemon/ftp");
            dir.mkdirs();
            File file = new File(dir, "pedido.txt");
            DaemonServicesTest.write(file, "hola ftp");
            DaemonServicesTest.waitGone(file);
            Console.waitForLog("DaemonFtp_1:6   >  Body leido desde el socket: 'chau ftp'");
        } finally {
            server.stop();
        }
        // With the server stopped, the same login fails with 1.
        assertEquals(1, ftp("daemon", 2121));
    }
}
