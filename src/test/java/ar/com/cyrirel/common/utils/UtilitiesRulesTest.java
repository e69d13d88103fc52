/*
 * Parses inline XML with JDOM and checks the JDOMUtilities and StringUtilities behaviour callers
 * depend on: missing attributes, children or elements read as "", a missing number throws,
 * fixed-width padding and truncation, and stack-trace text.
 */
package ar.com.cyrirel.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

/**
 * The JDOMUtilities and StringUtilities rules that the callers rely on.
 */
public class UtilitiesRulesTest {

    private static Element parse(String xml) throws Exception {
        return new SAXBuilder().build(new StringReader(xml)).getRootElement();
    }

    @Test
    public void absentValuesReadAsEmpty() throws Exception {
        Element e = parse("<service a=\"x\"><serviceName>Echo</serviceName><maxActive>4</maxActive></service>");
        assertEquals("x", JDOMUtilities.getAttribute(e, "a"));
        assertEquals("", JDOMUtilities.getAttribute(e, "b"));
        assertEquals("", JDOMUtilities.getAttribute(null, "a"));
        assertEquals("Echo", JDOMUtilities.getParameter(e, "serviceName"));
        assertEquals("", JDOMUtilities.getParameter(e, "initServices"));
        assertEquals("", JDOMUtilities.getParameter(null, "serviceName"));
        // getParameter reads child elements only, so attribute "a" is not found this way.
        assertEquals("", JDOMUtilities.getParameter(e, "a"));
        assertEquals(4, JDOMUtilities.getParameterAsInt(e, "maxActive"));
    }

    @Test(expected = NumberFormatException.class)
    public void absentNumberIsRefused() throws Exception {
        // The missing element reads as "", and parsing that throws NumberFormatException rather
        // than giving 0.
        JDOMUtilities.getParameterAsInt(parse("<pool/>"), "maxActive");
    }

    @Test
    public void paddingAndCutting() {
        assertEquals("007", StringUtilities.toRightAlignedFormat("7", 3, '0'));
        assertEquals("ab   ", StringUtilities.toLeftAlignedFormat("ab", 5, ' '));
        assertEquals("abc", StringUtilities.toLeftAlignedFormat("abcdef", 3, ' '));
        // Both alignments cut from the end and keep the leading characters, so "1234" at width 2
        // becomes "12".
        assertEquals("12", StringUtilities.toRightAlignedFormat("1234", 2, '0'));
        assertEquals("xy", StringUtilities.toRightAlignedFormat("xy", 2, '0'));
    }

    @Test
    public void stackTextNamesTheException() {
        String s = StringUtilities.Stack2String(new IllegalStateException("boom"));
        assertTrue(s.startsWith("java.lang.IllegalStateException: boom"));
        // The trace includes the frame of this test method, where the exception was created.
        assertTrue(s.contains("stackTextNamesTheException"));
    }
}
