/*
 * Checks transaction registration in a local PostgreSQL test database, both through the
 * TrxRegister services and by configuring SaveDetailTransaction directly. A one-time setup opens a
 * shared JDBC connection, runs conf/transaccion.sql and puts one ConnectionPoolManager in
 * GlobalContext under "poolManager" for every service to share. Service tests send XML built by
 * trx() and then query the transaccion, transaccion_adicional and transaccion_detalle tables. The
 * direct tests use detail() and context() with the negative ids -77 and -88, so their rows stay
 * apart from service-created ones.
 */
package ar.com.cyrirel.common.transaction.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ar.com.cyrirel.common.global.GlobalContext;
import ar.com.cyrirel.common.service.Console;
import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.service.Service;
import ar.com.cyrirel.common.service.process.TextRulesTest;
import ar.com.cyrirel.common.sql.ConnectionPoolManager;
import ar.com.cyrirel.common.sql.ConnectionWrapper;
import ar.com.cyrirel.common.transaction.register.processor.SaveDetailTransaction;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;

import org.jdom.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Transaction registration in the machine's PostgreSQL, through the shipped TrxRegister services
 * and through the processes and pools themselves.
 */
public class TransactionRegisterTest {

    /**
     * Shared by count() and the direct queries in every test, and opened once in schema().
     */
    static Connection db;

    @BeforeClass
    public static void schema() throws Exception {
        db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
        // Splitting on every semicolon means no statement in the script can contain a semicolon of
        // its own.
        for (String sql : new String(Files.readAllBytes(new File("conf/transaccion.sql").toPath())).split(";")) {
            // Since "." stops at a line end, this strips each -- comment to the end of its line,
            // so chunks holding only comments or whitespace, such as the piece after the last
            // semicolon, are not executed.
            if (!sql.replaceAll("--.*", "").trim().isEmpty()) {
                db.createStatement().execute(sql);
            }
        }
        TextRulesTest.logger();
        // Installed only when absent, so a manager put there by another test class is kept and all
        // services use the same pools.
        if (GlobalContext.get("poolManager") == null) {
            GlobalContext.put("poolManager", new ConnectionPoolManager(new SAXBuilder().build("conf/dbAccess.xml").getRootElement()));
        }
    }

    /**
     * Reads the first column of the first row, so it also returns single values such as estado;
     * the query must return at least one row.
     */
    static int count(String sql) throws Exception {
        ResultSet rs = db.createStatement().executeQuery(sql);
        rs.next();
        return rs.getInt(1);
    }

    /**
     * The observation embeds the terminal as "obs <terminal>", which the database checks compare
     * against.
     */
    static String trx(String terminal) {
        return "<trx><terminal>" + terminal + "</terminal><tipo>CMED</tipo><prestador>P1</prestador>"
                + "<afiliado>A1</afiliado><observacion>obs " + terminal + "</observacion></trx>\n";
    }

    @Test
    public void aServiceThatJoinsThePoolHasDatabaseAccess() throws Exception {
        Service service = new Service();
        assertTrue(service.setDBConnection("conf/dbAccess2.xml"));
        assertTrue(service.hasDBAccess());
    }

    @Test
    public void xmlMessagesAreRegisteredWithConsecutiveIdsAndAnswered() throws Exception {
        Console.ensureUp("TrxRegister");
        String first = Console.ask(7030, trx("TEST-A"));
        String second = Console.ask(7030, trx("TEST-B"));
        assertTrue(first, first.contains("<terminal>TEST-A</terminal>") && first.contains("<numeroTransaccion>"));
        ResultSet rs = db.createStatement().executeQuery(
                "select t.id, t.estado, t.numero_transaccion, a.observacion, d.mensaje from transaccion t "
                + "join transaccion_adicional a on a.id = t.id join transaccion_detalle d on d.id = t.id "
                + "where t.codigo_terminal in ('TEST-A', 'TEST-B') order by t.id desc limit 2");
        rs.next();
        int idB = rs.getInt(1);
        assertEquals(TrxRegisteringConstants.TRX_STATE_RECIBIDA_TERMINAL, rs.getInt(2));
        // The transaction number in the reply must equal the stored numero_transaccion.
        assertTrue(second.contains("<numeroTransaccion>" + rs.getInt(3) + "</numeroTransaccion>"));
        assertEquals("obs TEST-B", rs.getString(4));
        assertTrue(rs.getString(5).contains("<terminal>TEST-B</terminal>"));
        rs.next();
        // Consecutive registration means A's id is exactly B's id minus one.
        assertEquals(idB - 1, rs.getInt(1));
        assertEquals("obs TEST-A", rs.getString(4));
    }

    @Test
    public void aRefusedDatabaseFailsTheProcessAndTwoServicesShareOnePoolManager() throws Exception {
        Console.ensureUp("TrxRegister", "TrxRegister2");
        ConnectionPoolManager manager = (ConnectionPoolManager) GlobalContext.get("poolManager");
        // All three pools come from the one shared manager, including "down", whose connection is
        // expected to fail.
        assertTrue(manager.getPool("trx") != null && manager.getPool("trx2") != null && manager.getPool("down") != null);
        int before = count("select count(*) from transaccion_detalle d join transaccion t on t.id = d.id where t.codigo_terminal = 'TEST-C'");
        // On the service that uses the failing pool, the reply is empty and no detail row is
        // added, but the transaccion row for TEST-C is still written.
        assertEquals("", Console.ask(7031, trx("TEST-C")));
        assertEquals(before, count("select count(*) from transaccion_detalle d join transaccion t on t.id = d.id where t.codigo_terminal = 'TEST-C'"));
        assertTrue(count("select count(*) from transaccion where codigo_terminal = 'TEST-C'") > 0);
        assertTrue(Console.logs().contains(" Conexion con la base de datos down -> < FAILED >"));
        assertTrue(Console.ask(7031, trx("TEST-D")).isEmpty());
        // The failure stays within the second service, and the first one still answers.
        assertTrue(Console.ask(7030, trx("TEST-E")).contains("<terminal>TEST-E</terminal>"));
    }

    /**
     * Builds a detail process that stores the message under key "m" in transaccion_detalle and
     * sets the named state, with abortWhenFail deciding whether an insert failure fails the
     * process.
     */
    private static SaveDetailTransaction detail(String pool, String state, boolean abort) throws Exception {
        SaveDetailTransaction p = new SaveDetailTransaction();
        p.configure(TextRulesTest.xml("<process><connectionPool>" + pool + "</connectionPool><tableName>transaccion_detalle</tableName>"
                + "<message>m</message><stateName>" + state + "</stateName><abortWhenFail>" + abort + "</abortWhenFail></process>"));
        return p;
    }

    private static HashMap context(String body, int id) {
        HashMap ctx = new HashMap();
        ctx.put("m", new TxtMessage("", body));
        // The row id comes from _ID_TRANSACCION, so the detail row and the state update both
        // target this id.
        ctx.put("_ID_TRANSACCION", id);
        return ctx;
    }

    @Test
    public void timeoutStateOnlyWithTimeoutAndEmptyMessagesAreNotRegistered() throws Exception {
        // Upsert plus delete gives id -77 a known start (state 0, no detail rows) whatever earlier
        // runs left behind.
        db.createStatement().execute("insert into transaccion (id, estado) values (-77, 0) on conflict (id) do update set estado = 0");
        db.createStatement().execute("delete from transaccion_detalle where id = -77");
        SaveDetailTransaction timeout = detail("trx", "TRX_TIMEOUT", true);
        // The TRX_TIMEOUT state does nothing unless the context holds _TIMEOUT: it returns 0 and
        // writes no row.
        assertEquals(0, timeout.execute(context("sin timeout", -77), true));
        assertEquals(0, count("select count(*) from transaccion_detalle where id = -77"));
        HashMap ctx = context("con timeout", -77);
        // Only the key's presence matters; it is mapped to null here.
        ctx.put("_TIMEOUT", null);
        assertEquals(0, timeout.execute(ctx, true));
        assertEquals(1, count("select count(*) from transaccion_detalle where id = -77"));
        assertEquals(9, count("select estado from transaccion where id = -77"));
        // An empty body is not registered, yet the process still returns 0.
        assertEquals(0, detail("trx", "TRX_ENVIADA_TERMINAL", true).execute(context("", -77), true));
        assertEquals(1, count("select count(*) from transaccion_detalle where id = -77"));
    }

    @Test
    public void aFailedInsertFailsOnlyWithAbortWhenFail() throws Exception {
        // no transaccion row -88: the detail row goes in, the state update finds nothing
        assertEquals(1, detail("trx", "TRX_ENVIADA_AUTORIZADOR", true).execute(context("x", -88), true));
        // Without abortWhenFail the same failure returns 0.
        assertEquals(0, detail("trx", "TRX_ENVIADA_AUTORIZADOR", false).execute(context("x", -88), true));
        // A pool name the manager does not know fails the process as well.
        assertEquals(1, detail("nada", "TRX_ENVIADA_AUTORIZADOR", true).execute(context("x", -88), true));
    }

    @Test
    public void stateNamesAndDbmsDetection() throws Exception {
        assertEquals(2, TrxRegisteringConstants.getTrxState("TRX_RECIBIDA_AUTORIZADOR"));
        assertEquals("TRX_TIMEOUT", TrxRegisteringConstants.getTrxStateName(9));
        // Numbers with no state name read back as null, and an unknown state name leaves the
        // process unconfigured.
        assertNull(TrxRegisteringConstants.getTrxStateName(5));
        assertEquals(false, detail("trx", "TRX_DESCONOCIDO", true).isConfigured());
        TransactionDetailData data = new TransactionDetailData();
        ConnectionWrapper conn = new ConnectionWrapper("trx");
        conn.connect();
        try {
            // getInsertSQL looks at the live connection to pick the PostgreSQL statement and
            // records the DBMS as it does so, which is why getDbms is checked afterwards.
            assertEquals(TransactionDetailData.POSTGRESQL_INSERT, data.getInsertSQL(conn));
            assertEquals(TrxRegisteringConstants.DBMS_POSTGRESQL, data.getDbms());
        } finally {
            conn.close();
        }
        // A wrapper for an unknown pool has no pool and is never connected.
        assertNull(new ConnectionWrapper("nada").getConnectionPool());
    }
}
