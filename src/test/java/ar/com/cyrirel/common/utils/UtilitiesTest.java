/*
 * Calls the public utility methods with small fixed inputs and checks exact results: DES
 * encryption with Base64, BCD, hex and bitmap conversions, hex dumps, Spanish number formats, file
 * copy/move/delete, list sorting, ISSN message dumps and TrxInfoMessage XML. The file tests work
 * in a per-test TemporaryFolder, so each starts with empty folders.
 */
package ar.com.cyrirel.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ar.com.cyrirel.common.service.message.TrxInfoMessage;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The public utility calls, as other code calls them.
 */
public class UtilitiesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] KEY = "clave123".getBytes();

    @Test
    public void desEncryptionRoundTripsThroughBase64() throws Exception {
        String cipher = SecurityUtilities.encrypt("texto secreto", KEY);
        // The 13-byte text pads to two 8-byte blocks, so the decoded cipher is 16 bytes long.
        assertEquals(16, Base64.getDecoder().decode(cipher).length);
        assertEquals("texto secreto", new SecurityUtilities().decrypt(cipher, KEY));
        try {
            SecurityUtilities.encrypt("x", "corta".getBytes());
            fail();
        } catch (Exception ex) {
            assertEquals("Parametro invalido, la clave debe tener 8 bytes", ex.getMessage());
        }
    }

    @Test
    public void bcdAndBack() throws Exception {
        byte[] bcd = new byte[2];
        // Two digits are packed per byte: "1234" becomes 0x12 0x34, and the return value is the
        // number of bytes written.
        assertEquals(2, NumberUtilities.charToBCD("1234".getBytes(), 4, bcd, 0));
        assertArrayEquals(new byte[] { 0x12, 0x34 }, bcd);
        byte[] chars = new byte[4];
        assertEquals(4, NumberUtilities.bcdToChar(bcd, 0, chars, 0, 2));
        assertEquals("1234", new String(chars));
        assertEquals(2, NumberUtilities.charToBCD("123".getBytes(), 3, bcd, 0));
        // An odd digit count is padded with a leading zero nibble ("123" becomes 0x01 0x23), while
        // charToBCDRight pads the last nibble instead (0x12 0x30).
        assertArrayEquals(new byte[] { 0x01, 0x23 }, bcd);
        assertEquals(2, NumberUtilities.charToBCDRight("123".getBytes(), 3, bcd, 0));
        assertArrayEquals(new byte[] { 0x12, 0x30 }, bcd);
        // The nibble A is not a decimal digit, so nothing is converted and 0 is returned.
        assertEquals(0, NumberUtilities.bcdToChar(new byte[] { (byte) 0xA1 }, 0, chars, 0, 1));
        NumberUtilities.intToBCD(42, 4, bcd, 0);
        // 42 written as 4 digits gives 0042, packed as 0x00 0x42.
        assertArrayEquals(new byte[] { 0x00, 0x42 }, bcd);
    }

    @Test
    public void byteHexAndBitConversions() throws Exception {
        // The signed byte -1 reads as 255 and -128 as 128.
        assertEquals(255, NumberUtilities.unsignedByteToInt((byte) 0xFF));
        assertEquals(128, NumberUtilities.unsignedByteToInt((byte) 0x80));
        assertEquals("0f", NumberUtilities.byteToHex((byte) 15));
        assertEquals("10100001", NumberUtilities.hexToBin("A1"));
        assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, NumberUtilities.ConvertHexStringToByteArray("0aFF"));
        // The second array is placed first: {9} followed by {1, 2}.
        assertArrayEquals(new byte[] { 9, 1, 2 }, NumberUtilities.AppendToVector(new byte[] { 1, 2 }, new byte[] { 9 }));
        byte[] map = new byte[2];
        NumberUtilities.setBit(1, map);
        NumberUtilities.setBit(10, map);
        // Bits count from 1 at the high bit of byte 0: bit 1 is 0x80 of byte 0, and bit 10 is the
        // second-highest bit (0x40) of byte 1.
        assertArrayEquals(new byte[] { (byte) 0x80, 0x40 }, map);
        assertTrue(NumberUtilities.isSet(10, map));
        assertFalse(NumberUtilities.isSet(2, map));
        try {
            // An odd-length hex string is refused.
            NumberUtilities.ConvertHexStringToByteArray("abc");
            fail();
        } catch (IllegalArgumentException ex) {
            assertEquals("Argumentos Incorrectos", ex.getMessage());
        }
    }

    @Test
    public void hexDumpLayout() {
        byte[] data = new byte[17];
        data[0] = (byte) 0xAB;
        data[16] = 1;
        String line = "-------------------------------------------------------------\r\n";
        // Bytes are printed as a space plus two lowercase digits, 16 per line in two groups of 8
        // split by an extra space, with CRLF endings; the 17th byte goes on its own line, framed
        // by dashed lines and a blank line.
        String expected = line + " ab 00 00 00 00 00 00 00  00 00 00 00 00 00 00 00\r\n 01\r\n" + line + "\r\n";
        assertEquals(expected, NumberUtilities.getPrintToHexa(data));
    }

    @Test
    public void spanishFormatsAndRounding() throws Exception {
        // Dots group thousands and the comma marks decimals; surrounding spaces are ignored.
        assertEquals(1234.5, NumberUtilities.parseSpanishStringToDouble(" 1.234,5 "), 0.0);
        assertEquals("1.234,50", NumberUtilities.parseSpanishDoubleToStringWithPattern(1234.5, "#,##0.00"));
        assertEquals(3.14, NumberUtilities.round(3.14159, 2), 0.0);
        // The half case rounds up: 2.5 becomes 3.0.
        assertEquals(3.0, NumberUtilities.round(2.5, 0), 0.0);
        assertTrue(NumberUtilities.isNumericInt("-12"));
        assertFalse(NumberUtilities.isNumericInt("12a"));
    }

    @Test
    public void filesAreWrittenCopiedMovedAndDeleted() throws Exception {
        File src = tmp.newFolder("origen");
        File dst = tmp.newFolder("destino");
        String name = new File(src, "datos.txt.bak").getPath();
        FileUtilities.writeFile(name, new StringBuffer("contenido\ndel archivo"));
        assertEquals("contenido\ndel archivo", FileUtilities.readFile(name).toString());
        // The name is cut at its first dot, so both extensions of "datos.txt.bak" are dropped.
        assertEquals("datos", FileUtilities.getFileNameWithoutExtension(new File(name)));
        FileUtilities.copyFile(name, dst.getPath());
        assertTrue(new File(name).exists());
        // The copy is removed so that the move goes into an empty destination folder.
        new File(dst, "datos.txt.bak").delete();
        File moved = FileUtilities.moveFile(name, dst.getPath());
        assertFalse(new File(name).exists());
        assertEquals("contenido\ndel archivo", new String(Files.readAllBytes(moved.toPath())));
        assertTrue(FileUtilities.deleteFile(moved.getPath()));
        // Deleting a file that is already gone returns false.
        assertFalse(FileUtilities.deleteFile(moved.getPath()));
    }

    @Test
    public void sortListAndSetPrinting() {
        ArrayList in = new ArrayList(Arrays.asList("b", "B", "a", "b", "A"));
        // A new list comes back in case-sensitive order, capitals before lowercase, with
        // duplicates kept, while the input list keeps its order.
        assertEquals(Arrays.asList("A", "B", "a", "b", "b"), Util.sortList(in));
        assertEquals(Arrays.asList("b", "B", "a", "b", "A"), in);
        // Each element, the last included, is followed by " - ", and an empty set gives "".
        assertEquals("x - y - ", Util.printStringsSet(new LinkedHashSet(Arrays.asList("x", "y"))));
        assertEquals("", Util.printStringsSet(new LinkedHashSet()));
    }

    @Test
    public void issnMessagesAreDumpedFieldByField() throws Exception {
        // A 3010-character blank input with "0100123" at the start gives packet type "010" and
        // length "0123", and the terminal id is read from offset 22 for 8 characters.
        char[] in = new char[3010];
        Arrays.fill(in, ' ');
        "0100123".getChars(0, 7, in, 0);
        "TERM0001".getChars(0, 8, in, 22);
        File dump = tmp.newFile("issn.txt");
        Util.parseISSNInputMessage(new String(in), dump.getPath());
        String text = new String(Files.readAllBytes(dump.toPath()));
        assertTrue(text.contains("sTipoPaquete: '010'"));
        assertTrue(text.contains("sLongitudPaquete: '0123'"));
        assertTrue(text.contains("sTerminalId: 'TERM0001'"));
        assertTrue(text.contains("END OF MESSAGE"));
        char[] out = new char[9963];
        Arrays.fill(out, '0');
        "180000".getChars(0, 6, out, 22);
        Util.parseISSNOutputMessage(new String(out), dump.getPath());
        text = new String(Files.readAllBytes(dump.toPath()));
        // The second dump is appended to the same file, so the end marker now appears twice; the
        // -1 limit keeps the trailing empty piece, so the count is correct.
        assertEquals(2, text.split("END OF MESSAGE", -1).length - 1);
    }

    @Test
    public void trxInfoRoundTripsThroughXml() throws Exception {
        TrxInfoMessage info = new TrxInfoMessage();
        info.setServiceName("Echo");
        info.setTrxType("A");
        info.setStateCode("00");
        String xml = info.getAsXMLString();
        // Attributes appear in the order serviceName, trxType, stateCode, and an unset error code
        // is left out.
        assertTrue(xml, xml.contains("<trx_info serviceName=\"Echo\" trxType=\"A\" stateCode=\"00\" />"));
        // The text from "<trx_info" on is wrapped in an <m> parent, which is what the parsing
        // constructor takes.
        Element parent = new SAXBuilder().build(new StringReader("<m>" + xml.substring(xml.indexOf("<trx_info")) + "</m>")).getRootElement();
        TrxInfoMessage back = new TrxInfoMessage(parent);
        assertEquals("Echo", back.getServiceName());
        assertEquals("A", back.getTrxType());
        assertEquals("00", back.getStateCode());
        // The error code was never set, so it reads back as null.
        assertEquals(null, back.getErrorCode());
    }
}
