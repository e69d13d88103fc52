package ar.com.cyrirel.common.service.message;

import ar.com.cyrirel.common.utils.JDOMUtilities;

import org.jdom.Element;

/**
 * Manejador generico de Mensajes
 */
public abstract class Message {

	/** Longitud del Mensaje. */
	protected int length;

	/**
	 * Crea una instancia de la clase <code>Message</code> vacia, con longitud indefinida (-1).
	 */
	public Message() {
		// Length -1 means undefined: it is not positive, so a block with this length is never read
		// as fixed-length.
		setLength(-1);
	}

	/**
	 * Crea una instancia de la clase <code>Message</code> con una longitud
	 * igual a <code>len</code>.
	 *
	 * @param len
	 *            Longitud del mensaje
	 */
	public Message(final int len) {
		this.length = len;
	}

	/**
	 * Crea una instancia de la clase <code>Message</code> a partir de un
	 * elemento XML.
	 *
	 * @param anElement
	 *            Elemento XML
	 */
	public Message(final Element anElement) {
		// configure may be overridden, so a subclass override runs here before that subclass's own
		// fields are initialised.
		this.configure(anElement);
	}

	/**
	 * Obtiene la longitud del Mensaje o Bloque.
	 *
	 * @return Longitud
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Establece la longitud del Mensaje o Bloque.
	 *
	 * @param length
	 *            Longitud
	 */
	public void setLength(final int length) {
		this.length = length;
	}

	/**
	 * Configura un Mensaje o Bloque a partir de un elemento XML.
	 *
	 * @param anElement
	 *            Elemento XML
	 */
	public void configure(final Element anElement) {
		int len;
		try {
			// Any value that is not a decimal integer leaves the length at -1 instead of failing
			// the configuration.
			len = Integer.parseInt(JDOMUtilities.getAttribute(anElement, "length"));
		} catch (final NumberFormatException nfex) {
			len = -1;
		}

		this.setLength(len);
	}
}
