package ar.com.cyrirel.common.utils;

import ar.com.cyrirel.util.StringUtility;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Formato de cadenas: alineación con relleno (o corte al largo pedido) y texto del stack de una excepción.
 */
public class StringUtilities {

	/** Alinea a la izquierda: rellena a derecha con <code>filler</code> hasta <code>len</code>. */
	public static String toLeftAlignedFormat(String source, int len, char filler) {
		return StringUtility.padRigth(source, len, filler);
	}

	/** Alinea a la derecha: rellena a izquierda con <code>filler</code> hasta <code>len</code>. */
	public static String toRightAlignedFormat(String source, int len, char filler) {
		return StringUtility.padLeft(source, len, filler);
	}

	/** Devuelve el stack de la excepción como texto. */
	public static String Stack2String(Throwable ex) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
