/*
 * Checks the rules the daemon jobs depend on by configuring each process or adapter from inline
 * XML and running it on a hand-built context map. Covered are terminal ids taken from file names,
 * fixed-width header fields, the folder type and single-file mode derived from listener
 * parameters, FileReader refusing ambiguous or incomplete inputs, a FileListener that stays alive,
 * an FTP check that closes its socket, and a response adapter rewriting the header. Each file test
 * uses its own TemporaryFolder, so folder counts start from zero.
 */
package ar.com.cyrirel.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.service.process.TextRulesTest;
import ar.com.cyrirel.daemon.common.Constants;
import ar.com.cyrirel.daemon.common.config.ConfigParameter;
import ar.com.cyrirel.daemon.common.listener.FileListener;
import ar.com.cyrirel.daemon.common.process.FTPValidateProcess;
import ar.com.cyrirel.daemon.common.process.TerminalIdenfier;
import ar.com.cyrirel.daemon.common.process.reader.FileReader;
import ar.com.cyrirel.daemon.common.protocolAdapter.BuildHeaderProtocolAdapter;
import ar.com.cyrirel.daemon.common.protocolAdapter.BuildHeaderProtocolAdapterOnlyMessageLength;
import ar.com.cyrirel.daemon.hospitalItaliano.protocolAdapter.ResponseMessageProtocolAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the daemon jobs rest on: terminal ids, header fields and padding, folder types, one
 * file at a time, and the response adapters.
 */
public class DaemonRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void logger() {
        TextRulesTest.logger();
    }

    /**
     * Puts the file name and file under the keys TerminalIdenfier reads, and returns the id it
     * stores.
     */
    private static String terminal(String parameter, String fileName, File file) throws Exception {
        TerminalIdenfier t = new TerminalIdenfier();
        t.configure(TextRulesTest.xml("<process><parameters><parameter " + parameter + "/></parameters></process>"));
        HashMap ctx = new HashMap();
        ctx.put("__DAEMON_FILE_NAME", fileName);
        ctx.put("__DAEMON_FILE", file);
        t.execute(ctx, true);
        return (String) ctx.get("__DAEMON_TERMINAL_ID");
    }

    @Test
    public void terminalIdByEachType() throws Exception {
        // Positions count from 0, so 3 and 4 take "0042" from "TRX0042.txt"; without them the
        // whole name minus its extension is used.
        assertEquals("0042", terminal("type='fileName' initPos='3' length='4'", "TRX0042.txt", null));
        assertEquals("TRX0042", terminal("type='fileName'", "TRX0042.txt", null));
        // The positions apply to the extension text, not to the whole file name.
        assertEquals("T9", terminal("type='extension' initPos='1' length='2'", "pedido.xT9.bak", null));
        assertEquals("TERM05", terminal("type='dispatcherFileName'", null, new File("TERM05.dsp")));
        // A type the identifier does not handle yields TERMINAL_ID_UNIQUE.
        assertEquals(TerminalIdenfier.TERMINAL_ID_UNIQUE, terminal("type='nothing'", null, null));
    }

    /**
     * Wraps the given elements in a listener element with delay 1 and loads it as daemon
     * configuration.
     */
    private static ConfigParameter config(String xml) throws Exception {
        ConfigParameter c = new ConfigParameter();
        c.setParameters(TextRulesTest.xml("<listener><delay>1</delay>" + xml + "</listener>"));
        return c;
    }

    @Test
    public void headerFieldsArePaddedAndCut() throws Exception {
        BuildHeaderProtocolAdapter adapter = new BuildHeaderProtocolAdapter();
        adapter.configure(TextRulesTest.xml("<process messageContextKey='m'><parameters>"
                + "<parameter name='protocol' initPosition='0' size='2' value='09'/>"
                + "<parameter name='messageLength' initPosition='2' size='5'/>"
                + "<parameter name='fileContentLength' initPosition='7' size='3'/>"
                + "<parameter name='fileDetailContentLength' initPosition='10' size='3'/>"
                + "<parameter name='fileName' initPosition='13' size='6'/>"
                + "<parameter name='fileDetailName' initPosition='19' size='4'/>"
                + "<parameter name='recoveryFlag' initPosition='23' size='1'/>"
                + "<parameter name='systemTrace' initPosition='24' size='14'/>"
                + "</parameters></process>"));
        HashMap ctx = new HashMap();
        ctx.put(Constants.DAEMON_CONFIG_PARAMTERS, config("<fileFilter>H*</fileFilter><detailFileFilter>D*</detailFileFilter>"));
        ctx.put("__DAEMON_FILE_CONTENT", new StringBuffer("abcd"));
        ctx.put("__DAEMON_FILE_DETAIL_CONTENT", new StringBuffer("xy"));
        ctx.put("__DAEMON_FILE_NAME", "H123456789012.txt");
        ctx.put("__DAEMON_FILE_DETAIL_NAME", "D123456789012.txt");
        ctx.put("m", new TxtMessage("", "abcdxy"));
        assertEquals(0, adapter.execute(ctx, true));
        // Worked layout, 38 characters in all: "09", messageLength "00006" (6 body characters),
        // "004" and "002" for the file and detail lengths, "H12345" and "D123" cut from the two
        // file names, flag "0", then the 14-character trace; numbers are zero-padded on the left
        // and names are cut at the right.
        String header = "0900006004002H12345D123000123456789012";
        assertEquals(header, ctx.get(Constants.DAEMON_HEADER_MESSAGE));
        assertEquals(header + "abcdxy", ((TxtMessage) ctx.get("m")).getBody().getValue());
        // headerSize is the sum of the field sizes, 2+5+3+3+6+4+1+14 = 38.
        assertEquals("38", ((java.util.Map) ctx.get(Constants.DAEMON_HEADER_INFO_MAP)).get("headerSize"));
        BuildHeaderProtocolAdapterOnlyMessageLength only = new BuildHeaderProtocolAdapterOnlyMessageLength();
        only.configure(TextRulesTest.xml("<process messageContextKey='m' messageLength='6'/>"));
        assertEquals(0, only.execute(ctx, true));
        // The header is written zero-padded to the configured six digits.
        assertEquals("000004", ((TxtMessage) ctx.get("m")).getHeader().getValue());
    }

    @Test
    public void folderTypesAndSingleFile() throws Exception {
        assertEquals(Constants.SIMPLE_FOLDER, config("<fileFilter>*</fileFilter>").getFolderType());
        // Adding terminalDirectoryHome changes the type from simple to terminal folder.
        assertEquals(Constants.TERMINAL_FOLDER, config("<fileFilter>*</fileFilter><terminalDirectoryHome>t</terminalDirectoryHome>").getFolderType());
        ConfigParameter dispatcher = config("<dispatcherFile>TRUE</dispatcherFile><dispatcherFileNameFilter>*.dsp</dispatcherFileNameFilter><fileFilter>*</fileFilter>");
        // "TRUE" in capitals is accepted, and dispatcher mode means one file at a time.
        assertEquals(Constants.TERMINAL_FOLDER_DISPATCHER, dispatcher.getFolderType());
        assertEquals(true, dispatcher.isSingleFile());
        // A detail file filter switches off single-file mode, because a main file needs its
        // detail.
        assertEquals(false, config("<fileFilter>*</fileFilter><detailFileFilter>D*</detailFileFilter>").isSingleFile());
    }

    @Test
    public void moreThanOneCandidateFileIsRefused() throws Exception {
        File terminal = tmp.newFolder("T1");
        Files.write(new File(terminal, "a.txt").toPath(), "uno".getBytes());
        Files.write(new File(terminal, "b.txt").toPath(), "dos".getBytes());
        // The dispatcher file's name, T1, selects the terminal folder T1 under
        // terminalDirectoryHome.
        File dispatch = tmp.newFile("T1.dsp");
        FileReader reader = new FileReader();
        reader.configure(TextRulesTest.xml("<process messageContextKey='m'/>"));
        HashMap ctx = new HashMap();
        ctx.put(Constants.DAEMON_CONFIG_PARAMTERS, config("<dispatcherFile>true</dispatcherFile><dispatcherFileNameFilter>*.dsp</dispatcherFileNameFilter>"
                + "<terminalDirectoryHome>" + tmp.getRoot() + "</terminalDirectoryHome><fileFilter>*.txt</fileFilter>"));
        ctx.put(Constants.DAEMON_FILE, dispatch);
        ctx.put("m", new TxtMessage());
        // Two matching files are refused with 1, and neither file is consumed.
        assertEquals(1, reader.execute(ctx, true));
        assertEquals(2, terminal.list().length);
        new File(terminal, "b.txt").delete();
        assertEquals(0, reader.execute(ctx, true));
        assertEquals("uno", ((TxtMessage) ctx.get("m")).getBody().getValue());
        // With one candidate left, its content is read and the file is removed from the terminal
        // folder.
        assertEquals(0, terminal.list().length);
    }

    @Test
    public void aMainFileWaitsForItsDetail() throws Exception {
        File main = tmp.newFile("H0001.txt");
        Files.write(main.toPath(), "cabecera".getBytes());
        FileReader reader = new FileReader();
        reader.configure(TextRulesTest.xml("<process messageContextKey='m'/>"));
        HashMap ctx = new HashMap();
        ctx.put(Constants.DAEMON_CONFIG_PARAMTERS, config("<fileFilter>H*.txt</fileFilter><detailFileFilter>D*.txt</detailFileFilter>"
                + "<headerDetailRelationInitPosition>1</headerDetailRelationInitPosition><headerDetailRelationSize>4</headerDetailRelationSize>"));
        ctx.put(Constants.DAEMON_FILE, main);
        ctx.put("m", new TxtMessage());
        // Without its detail, the main file is refused with 1 and stays in place.
        assertEquals(1, reader.execute(ctx, true));
        assertTrue(main.exists());
        Files.write(new File(tmp.getRoot(), "D0001.txt").toPath(), "detalle".getBytes());
        assertEquals(0, reader.execute(ctx, true));
        // Main content comes first, then the detail, and both files are removed afterwards.
        assertEquals("cabeceradetalle", ((TxtMessage) ctx.get("m")).getBody().getValue());
        assertEquals(0, tmp.getRoot().list().length);
    }

    @Test
    public void aTerminalFolderListenerKeepsListening() throws Exception {
        FileListener listener = new FileListener();
        HashMap service = new HashMap();
        service.put("serviceName", "");
        listener.setServiceContext(service);
        assertTrue(listener.configure(TextRulesTest.xml("<listener><delay>50</delay><fileFilter>*</fileFilter><terminalDirectoryHome>"
                + tmp.getRoot() + "</terminalDirectoryHome><pool><maxActive>1</maxActive><maxIdle>1</maxIdle><minIdle>0</minIdle>"
                + "<maxWait>1</maxWait><whenExhaustedAction>0</whenExhaustedAction></pool><controller/></listener>")));
        listener.start();
        // The 300 ms sleep covers several 50 ms polls, so isAlive shows the thread kept running
        // after finding nothing to read.
        Thread.sleep(300);
        assertTrue(listener.isAlive());
        listener.shutdown();
        listener.join(2000);
    }

    @Test
    public void theFtpCheckClosesItsConnection() throws Exception {
        // Port 0 makes the system choose a free port for this minimal FTP peer.
        try (ServerSocket ftp = new ServerSocket(0)) {
            FTPValidateProcess check = new FTPValidateProcess();
            check.configure(TextRulesTest.xml("<process><host>127.0.0.1</host><port>" + ftp.getLocalPort() + "</port><user>u</user><pass>p</pass></process>"));
            int[] end = { 0 };
            Thread server = new Thread(() -> {
                try (Socket s = ftp.accept()) {
                    s.setSoTimeout(3000);
                    s.getOutputStream().write("220 hola\r\n".getBytes());
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    in.readLine();
                    s.getOutputStream().write("230 ok\r\n".getBytes());
                    // After the 230 reply, the peer expects end of stream (-1), which comes only
                    // when the check closes its socket without sending more; an error or the
                    // 3-second timeout records 1 instead.
                    end[0] = in.read();
                } catch (Exception ex) {
                    end[0] = 1;
                }
            });
            server.start();
            assertEquals(0, check.execute(new HashMap(), true));
            server.join(5000);
            assertEquals(-1, end[0]);
        }
    }

    @Test
    public void hospitalResponseAdapterRewritesTheHeader() throws Exception {
        ResponseMessageProtocolAdapter adapter = new ResponseMessageProtocolAdapter();
        adapter.configure(TextRulesTest.xml("<process><messageKey>r</messageKey></process>"));
        HashMap ctx = new HashMap();
        ctx.put("r", new TxtMessage("arch_svl.1", "cuerpo"));
        assertEquals(0, adapter.execute(ctx, true));
        // The test expects only the header's trailing digit to change, from 1 to 3.
        assertEquals("arch_svl.3", ((TxtMessage) ctx.get("r")).getHeader().getValue());
    }
}
