/*
 * Checks that processes run in a per-transaction-type sequence, both through the running Sequences
 * service and by driving SequenceFlowProcessor and the static SequencesManager directly.
 * processor() builds a processor from one inline process element, and run() puts a message under
 * "request", executes it and returns "code:body". Methods run in name order, so the first test,
 * which needs SequencesManager still unconfigured, comes before any test that loads
 * conf/sequences.xml. The last test replaces the shared manager's definitions and restores them in
 * a finally block so later tests see the file's sequences again.
 */
package ar.com.cyrirel.common.service.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ar.com.cyrirel.common.global.SequencesManager;
import ar.com.cyrirel.common.service.Console;
import ar.com.cyrirel.common.service.process.SequencedProcess;
import ar.com.cyrirel.common.service.process.TextRulesTest;
import ar.com.cyrirel.example.TypedTxtMessage;

import java.util.HashMap;

import org.junit.Assume;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sequences of processes by transaction type, through the shipped Sequences service and through
 * SequenceFlowProcessor and SequencesManager themselves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SequencesTest {

    /**
     * The logger is set up before configure, and the caller's attributes are spliced into one
     * empty process element.
     */
    private static SequenceFlowProcessor processor(String attributes) throws Exception {
        TextRulesTest.logger();
        SequenceFlowProcessor p = new SequenceFlowProcessor();
        p.configure(TextRulesTest.xml("<process " + attributes + "/>"));
        return p;
    }

    @Test
    public void aMissingSequencesFileOrTypeKeyLeavesTheProcessorUnconfigured() throws Exception {
        // Skips instead of failing when earlier code in the same JVM already configured the global
        // manager, because the test needs to see that a missing file leaves it unconfigured.
        Assume.assumeFalse(SequencesManager.isConfigured());
        assertFalse(processor("trxTypeContainerKey='request' configFile='conf/no-existe.xml'").isConfigured());
        assertFalse(SequencesManager.isConfigured());
        // With no trxTypeContainerKey the processor stays unconfigured even though the file
        // exists.
        assertFalse(processor("configFile='conf/sequences.xml'").isConfigured());
    }

    @Test
    public void eachTypeRunsItsOwnSequenceThroughTheService() throws Exception {
        Console.ensureUp("Sequences");
        // CMED bodies get each step's marker appended in order, a type with no sequence comes back
        // unchanged, and ANUL is expected to produce an empty reply.
        assertEquals("CMED uno-01-02-03", Console.ask(7040, "CMED uno\n"));
        assertEquals("CMED dos-01-02-03", Console.ask(7040, "CMED dos\n"));
        assertEquals("OTRO sin secuencia", Console.ask(7040, "OTRO sin secuencia\n"));
        assertEquals("", Console.ask(7040, "ANUL corta\n"));
    }

    /**
     * The "request" key has to match trxTypeContainerKey, since that is where the processor looks
     * for the message whose body gives the type.
     */
    private static String run(String body) throws Exception {
        SequenceFlowProcessor p = processor("trxTypeContainerKey='request' configFile='conf/sequences.xml'");
        assertTrue(p.isConfigured());
        TypedTxtMessage msg = new TypedTxtMessage();
        msg.getBody().setValue(body);
        HashMap ctx = new HashMap();
        ctx.put("request", msg);
        return p.execute(ctx, true) + ":" + msg.getBody().getValue();
    }

    @Test
    public void orderAndTheStopCodeEdge() throws Exception {
        assertEquals("0:CMED-01-02-03", run("CMED"));
        // ANUL is expected to return 1 after running steps 07 and 08, while NADA has no sequence,
        // so it returns 0 and its body is untouched.
        assertEquals("1:ANUL-07-08", run("ANUL"));
        assertEquals("0:NADA", run("NADA"));
        SequencedProcess first = SequencesManager.getFirstProcess("CMED");
        // Each call returns a new instance, so two callers never share one step's state.
        assertNotSame(first, SequencesManager.getFirstProcess("CMED"));
        assertEquals("02", SequencesManager.getNextProcess("CMED", first).getProcessId());
        // All three EDGE steps use the same class and sequence and differ only in order and
        // endCode; the expected "1:EDGE-01-02" shows that step 3 never runs and the code is 1.
        String step = "<process className='ar.com.cyrirel.example.MarkStep' sequence='1' ";
        SequencesManager.initialize(TextRulesTest.xml("<sequences><transaction type='EDGE'>"
                + step + "id='1' order='1' endCode='899'/>" + step + "id='2' order='2' endCode='900'/>"
                + step + "id='3' order='3'/></transaction></sequences>"));
        try {
            assertEquals("1:EDGE-01-02", run("EDGE"));
        } finally {
            // SequencesManager is static, so the shipped definitions are re-read from disk even
            // when the assertion fails.
            SequencesManager.initialize(new org.jdom.input.SAXBuilder().build("conf/sequences.xml").getRootElement());
        }
    }
}
