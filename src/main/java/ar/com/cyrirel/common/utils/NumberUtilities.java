/*
 * Converts between bytes, unsigned ints, hex, binary and packed BCD digits. It also sets and tests
 * 1-based bit flags, prints hex dumps, and formats or parses numbers in the es-AR locale. extract
 * and cast helpers map each byte to 0..255 through unsignedByteToInt. intToBCD pads the number to
 * digits and hands them to charToBCD, which packs each digit pair with toBCD. setBit and isSet
 * share MASK. Most methods are static synchronized and so serialize on the class.
 */
package ar.com.cyrirel.common.utils;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class NumberUtilities {

	/**
	 * Maps a nibble 0..15 to a lowercase hex digit for convertToHexString(byte[]).
	 */
	static char[] hexChar = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
			'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Index 0 selects the most significant bit, so a 0-based bit k within a byte uses MASK[k].
	 */
	public static final int[] MASK = new int[] { 0x80, 0x40, 0x20, 0x10, 0x08,
			0x04, 0x02, 0x01 };

	public synchronized static int unsignedByteToInt(byte b) throws Exception {
		// Masks off sign extension: byte -1 gives 255.
		return b & 0xFF;
	}

	/**
	 * No leading zeros: byte 5 gives "101".
	 */
	public synchronized static String byteToBin(byte b) throws Exception {
		int i = b & 0xFF;
		return Integer.toBinaryString(i);
	}

	/**
	 * The result is destination followed by source: destination {1,2} and source {3} give {1,2,3}.
	 */
	public synchronized static byte[] AppendToVector(byte[] source,
			byte[] destination) throws Exception {
		byte[] iAux = null;
		try {
			iAux = new byte[destination.length + source.length];
			System.arraycopy(destination, 0, iAux, 0, destination.length);
			for (int i = 0; i < source.length; i++) {
				iAux[i + destination.length] = source[i];
			}
			return iAux;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * Keeps the low 8 bits of each int: 300 becomes 44.
	 */
	public synchronized static byte[] CastIntArrayToByteArray(int[] source)
			throws Exception {
		try {
			byte[] iAux = new byte[source.length];
			for (int i = 0; i <= source.length - 1; i++) {
				iAux[i] = (byte) source[i];
			}
			return iAux;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	public synchronized static int[] CastByteArrayToIntArray(byte[] source)
			throws Exception {
		int[] iAux = null;
		try {
			iAux = new int[source.length];
			for (int i = 0; i <= source.length - 1; i++) {
				iAux[i] = NumberUtilities.unsignedByteToInt(source[i]);
			}
			return iAux;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * Each digit's binary string goes to StringUtilities.toRightAlignedFormat with width 4 and
	 * fill '0'. Character.digit returns -1 for a non-hex character, which toBinaryString renders
	 * as 32 ones.
	 */
	public synchronized static String hexToBin(String hex) throws Exception {
		StringBuffer sAux = new StringBuffer("");
		String sBin = "";
		int j = hex.length();
		for (int i = 0; i < j; i++) {
			sBin = Integer.toBinaryString(Character.digit(hex.charAt(i), 16));
			sAux.append(StringUtilities.toRightAlignedFormat(sBin, 4, '0'));
		}
		return sAux.toString();
	}

	public synchronized static String byteToHex(byte b) throws Exception {
		int i = b & 0xFF;
		// Pads to two digits: 10 gives "0a" and 200 gives "c8".
		if (i > 15) {
			return Integer.toHexString(i);
		} else {
			return "0" + Integer.toHexString(i);
		}
	}

	public synchronized static byte[] extractByteArray(byte[] b, int srcOffset,
			int length) throws Exception {
		byte[] iAux = new byte[length];
		// System.arraycopy throws IndexOutOfBoundsException if srcOffset plus length exceeds the
		// source.
		System.arraycopy(b, srcOffset, iAux, 0, length);
		return iAux;
	}

	public synchronized static int[] extractIntArray(byte[] b, int srcOffset,
			int length) throws Exception {
		int[] iAux = new int[length];
		int i = 0;
		for (int j = srcOffset; j <= srcOffset + length - 1; j++) {
			iAux[i++] = NumberUtilities.unsignedByteToInt(b[j]);
		}
		return iAux;
	}

	public synchronized static char[] convertToCharArray(byte v[])
			throws Exception {
		char[] cAux = new char[v.length];
		int i = 0;
		for (int j = 0; j <= v.length - 1; j++) {
			cAux[i++] = (char) v[j];
		}
		return cAux;
	}

	public synchronized static char[] convertToCharArray(int v[])
			throws Exception {
		char[] cAux = new char[v.length];
		int i = 0;
		for (int j = 0; j <= v.length - 1; j++) {
			// The cast keeps the low 16 bits of each int.
			cAux[i++] = (char) v[j];
		}
		return cAux;
	}

	/**
	 * 10 gives "0A". Values of 256 and above give more than two digits, and negatives give eight,
	 * so -1 gives "FFFFFFFF".
	 */
	public synchronized static String convertToHexString(int i)
			throws Exception {
		String sHex = Integer.toHexString(i);
		if (sHex.length() == 1) {
			sHex = '0' + sHex;
		}
		return sHex.toUpperCase();
	}

	public synchronized static String convertToHexString(byte[] b)
			throws Exception {
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// The mask removes the sign extension from promotion to int, and the unsigned shift
			// yields the high nibble 0..15.
			sb.append(hexChar[(b[i] & 0xf0) >>> 4]);
			sb.append(hexChar[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	public synchronized static String convertToHexString(int buffer[])
			throws Exception {
		StringBuffer sAux = new StringBuffer("");
		for (int j = 0; j <= buffer.length - 1; j++) {
			String sHex = convertToHexString(buffer[j]);
			sAux.append(sHex);
		}
		// Each element contributes its convertToHexString(int) text, so {10, 255} gives "0AFF".
		return sAux.toString().toUpperCase();
	}

	public synchronized static byte toBCD(byte[] _aByte, int _iStart)
			throws Exception {
		// Packs two ASCII digits into one byte: "42" gives 4*16+2, which is 0x42. Characters other
		// than digits are not checked.
		return (byte) ((_aByte[_iStart] - '0') * 16 + (_aByte[_iStart + 1] - '0'));
	}

	/**
	 * An odd digit count is padded with a leading '0': "123" becomes "0123" and writes 0x01 0x23.
	 * Returns the number of bytes written from _iStart, here 2.
	 */
	public synchronized static int charToBCD(byte[] _aByte, int _iLength,
			byte[] _aiTarget, int _iStart) throws Exception {
		int i = 0;
		byte[] cp;
		if ((_iLength % 2) != 0) {
			cp = new byte[_iLength + 1];
			cp[0] = (byte) '0';
			System.arraycopy(_aByte, 0, cp, 1, _iLength);
		} else {
			cp = new byte[_iLength];
			System.arraycopy(_aByte, 0, cp, 0, _iLength);
		}
		int lenOut = 0;
		for (i = 0; i < _iLength; i += 2) {
			_aiTarget[_iStart + lenOut] = toBCD(cp, i);
			lenOut++;
		}
		return lenOut;
	}

	/**
	 * Pads an odd count on the right instead: "123" becomes "1230" and writes 0x12 0x30.
	 */
	public synchronized static int charToBCDRight(byte[] _aByte, int _iLength,
			byte[] _aiTarget, int _iStart) throws Exception {
		int i = 0;
		byte[] cp;
		if ((_iLength % 2) != 0) {
			cp = new byte[_iLength + 1];
			System.arraycopy(_aByte, 0, cp, 0, _iLength);
			cp[_iLength] = (byte) '0';
		} else {
			cp = new byte[_iLength];
			System.arraycopy(_aByte, 0, cp, 0, _iLength);
		}
		int lenOut = 0;
		for (i = 0; i < _iLength; i += 2) {
			_aiTarget[_iStart + lenOut] = toBCD(cp, i);
			lenOut++;
		}
		return lenOut;
	}

	/**
	 * Unpacks _iLength bytes into twice as many ASCII digits, so 0x42 gives '4','2'. Returns 0 at
	 * the first nibble above 9, leaving digits already written in the target.
	 */
	public synchronized static int bcdToChar(byte[] _aByte, int _iFirstPos,
			byte[] _aiTarget, int _iStart, int _iLength) {

		int i = 0;
		int lenOut = 0;
		byte hCar, lCar;
		for (i = 0; i < _iLength; i++) {
			lCar = (byte) (_aByte[_iFirstPos + i] & 0x0F);
			hCar = (byte) ((_aByte[_iFirstPos + i] >> 4) & 0x0F);
			if ((hCar > 9) || (lCar > 9)) {
				return 0;
			} else {
				_aiTarget[_iStart + lenOut] = (byte) ('0' + hCar);
				lenOut++;
				_aiTarget[_iStart + lenOut] = (byte) ('0' + lCar);
				lenOut++;
			}
		}
		return lenOut;

	}

	/**
	 * Prepends _iLength zeros and keeps the last _iLength characters. 42 with length 4 gives
	 * "000042", then "0042", then bytes 0x00 0x42, and returns 2. Higher digits are dropped, so
	 * 12345 keeps "2345".
	 */
	public synchronized static int intToBCD(int _iInt, int _iLength,
			byte[] _aiTarget, int _iStart) throws Exception {
		int _iIndex = 0;
		StringBuffer _intStringBuffer = new StringBuffer();
		for (_iIndex = 0; _iIndex < _iLength; _iIndex++) {
			_intStringBuffer.append("0");
		}
		_intStringBuffer.append(Integer.toString(_iInt));

		String _intString = new String(_intStringBuffer);

		_intString = _intString.substring(_intString.length() - _iLength);
		byte[] _aByte = _intString.getBytes();
		return NumberUtilities.charToBCD(_aByte, _iLength, _aiTarget,
				_iStart);
	}

	public synchronized static void setBit(int _iBit, byte[] _aByte)
			throws Exception {
		// Bits are numbered from 1: bit 1 is 0x80 of byte 0, and bit 9 is 0x80 of byte 1. Bit 0
		// gives MASK[-1] and throws.
		--_iBit;
		_aByte[_iBit / 8] |= MASK[_iBit % 8];
	}

	public synchronized static boolean isSet(int _iBit, byte[] _aByte) {
		// Uses the same 1-based numbering as setBit.
		--_iBit;
		if ((_aByte[_iBit / 8] & MASK[_iBit % 8]) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static void printToHexa(byte[] _aiBytes) {
		// Not synchronized itself; it delegates to the synchronized stream version on System.out.
		NumberUtilities.printToHexa(_aiBytes, System.out);
	}

	public synchronized static int[] ConvertHexStringToIntArray(String s) {
		int stringLength = s.length();
		// Odd length throws IllegalArgumentException. "1F" gives {31}.
		if ((stringLength & 0x1) != 0) {
			throw new IllegalArgumentException("Argumentos Incorrectos");
		}
		int[] b = new int[stringLength / 2];
		for (int i = 0, j = 0; i < stringLength; i += 2, j++) {
			int high = charToNibble(s.charAt(i));
			int low = charToNibble(s.charAt(i + 1));
			b[j] = (high << 4) | low;
		}
		return b;
	}

	public synchronized static byte[] ConvertHexStringToByteArray(String s) {
		int stringLength = s.length();
		if ((stringLength & 0x1) != 0) {
			throw new IllegalArgumentException("Argumentos Incorrectos");
		}
		byte[] b = new byte[stringLength / 2];
		for (int i = 0, j = 0; i < stringLength; i += 2, j++) {
			int high = charToNibble(s.charAt(i));
			int low = charToNibble(s.charAt(i + 1));
			// "FF" becomes byte -1.
			b[j] = (byte) ((high << 4) | low);
		}
		return b;
	}

	/**
	 * Accepts upper and lower case, and throws IllegalArgumentException for anything else.
	 */
	private synchronized static int charToNibble(char c) {
		if ('0' <= c && c <= '9') {
			return c - '0';
		} else if ('a' <= c && c <= 'f') {
			return c - 'a' + 0xa;
		} else if ('A' <= c && c <= 'F') {
			return c - 'A' + 0xa;
		} else {
			throw new IllegalArgumentException("Invalid hex character: " + c);
		}
	}

	/**
	 * Builds the same dump as printToHexa(byte[], PrintStream), with CRLF line ends. Exceptions
	 * are printed and the partial text is returned.
	 */
	public synchronized static String getPrintToHexa(byte[] _aiBytes) {
		StringBuffer sAux = new StringBuffer("");
		int _iIndex = 0;
		int _iCol = 0;
		String _dataString;

		try {
			sAux.append("-------------------------------------------------------------");
			sAux.append("\r\n");
			for (_iIndex = 0; _iIndex < _aiBytes.length; _iIndex++) {
				// The extra space is added before the 9th byte of a row, and the wrap comes after
				// 16 bytes, giving two groups of eight per line.
				if (_iCol == 8) {
					sAux.append(" ");
				}
				if (_iCol > 15) {
					_iCol = 0;
					sAux.append("\r\n");
				}

				// toHexString of a negative byte yields eight digits, and of a small one a single
				// digit. Padding and keeping the last two characters gives -1 as "ff" and 5 as
				// "05".
				_dataString = "       0"
						+ Integer.toHexString(_aiBytes[_iIndex]);

				sAux.append(" "
						+ _dataString.substring(_dataString.length() - 2));
				_iCol++;
			}

			sAux.append("\r\n");
			sAux.append("-------------------------------------------------------------");
			sAux.append("\r\n");
			sAux.append("\r\n");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sAux.toString();
	}

	public synchronized static void printToHexa(byte[] _aiBytes,
			PrintStream _printStream) {

		int _iIndex = 0;
		int _iCol = 0;
		String _dataString;

		_printStream
				.println("-------------------------------------------------------------");
		for (_iIndex = 0; _iIndex < _aiBytes.length; _iIndex++) {
			// Same column logic as getPrintToHexa: a space before column 8, a new line after 16
			// columns.
			if (_iCol == 8) {

				_printStream.print(" ");
			}
			if (_iCol > 15) {
				_iCol = 0;

				_printStream.println();
			}

			_dataString = "       0"
					+ Integer.toHexString(_aiBytes[_iIndex]);

			_printStream.print(" "
					+ _dataString.substring(_dataString.length() - 2));
			_iCol++;
		}

		_printStream.println();
		_printStream
				.println("-------------------------------------------------------------");
		_printStream.println();

	}

	/**
	 * Uses es-AR symbols, so pattern "#,##0.00" formats 1234.5 as "1.234,50". The cast assumes
	 * NumberFormat returns a DecimalFormat.
	 */
	public synchronized static String parseSpanishDoubleToStringWithPattern(
			double value, String pattern) throws Exception {
		try {
			Locale location = new Locale("ES", "AR");
			DecimalFormat df = (DecimalFormat) NumberFormat
					.getInstance(location);
			df.applyPattern(pattern);
			return df.format(value);
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Trims, then parses with es-AR symbols: "1.234,5" gives 1234.5. DecimalFormat.parse stops at
	 * the first unparsable character and throws ParseException only when nothing parses.
	 */
	public synchronized static double parseSpanishStringToDouble(String value)
			throws ParseException {
		double result;

		try {
			Locale location = new Locale("ES", "AR");

			DecimalFormat df = (DecimalFormat) NumberFormat
					.getInstance(location);
			result = df.parse(value.trim()).doubleValue();
		} catch (ParseException pex) {
			throw pex;
		}

		return result;
	}

	/**
	 * Scales by 10^decimalPlace, rounds half up with Math.round and scales back. 3.14159 with 2
	 * gives 314.159, then 314, then 3.14. Zero or negative decimalPlace rounds to a whole number.
	 */
	public synchronized static double round(double value, int decimalPlace) {

		double power_of_ten = 1;

		while (decimalPlace-- > 0)
			power_of_ten *= 10.0;


		return Math.round(value * power_of_ten) / power_of_ten;
	}

	public synchronized static double round(BigDecimal value, int decimalPlace) {
		return round(value.doubleValue(), decimalPlace);
	}

	/**
	 * True only when Integer.parseInt succeeds. Null, "", decimals and values outside int range
	 * give false.
	 */
	public synchronized static boolean isNumericInt(String sNumber) {
		boolean bAux = true;
		try {
			Integer.parseInt(sNumber);
		} catch (Exception ex) {
			bAux = false;
		}
		return bAux;
	}

}
