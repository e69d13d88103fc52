package ar.com.cyrirel.common.utils;

import org.jdom.Element;

/**
 * Lectura de valores de la configuración XML.
 * Un valor ausente (o un elemento nulo) se devuelve como cadena vacía.
 */
public class JDOMUtilities {

	/** Devuelve el valor del atributo <code>name</code> del elemento, o "" si no existe. */
	public static String getAttribute(Element anElement, String name) {
		if (anElement == null || anElement.getAttributeValue(name) == null) {
			return "";
		}
		return anElement.getAttributeValue(name);
	}

	/** Devuelve el texto del hijo <code>name</code> del elemento, o "" si no existe. */
	public static String getParameter(Element anElement, String name) {
		if (anElement == null || anElement.getChild(name) == null) {
			return "";
		}
		return anElement.getChildText(name);
	}

	public static int getParameterAsInt(Element anElement, String name) {
		return Integer.parseInt(getParameter(anElement, name));
	}

	public static long getParameterAsLong(Element anElement, String name) {
		return Long.parseLong(getParameter(anElement, name));
	}

	public static byte getParameterAsByte(Element anElement, String name) {
		return Byte.parseByte(getParameter(anElement, name));
	}
}
