package ar.com.cyrirel.common.service.message;

import ar.com.cyrirel.common.utils.JDOMUtilities;

import org.jdom.Element;

/**
 * A generic message block handler
 */
public class MessageBlock {
	/**
	 * Instance variables
	 */

	/** the message block length */
	private int length;

	/**
	 * Getters & Setters
	 */
	public int getLength() {
		return this.length;
	}

	public void setLength(final int length) {
		this.length = length;
	}

	/**
	 * Constructors
	 */

	/** empty constructor */
	public MessageBlock() {}

	/**
	 * Constructor
	 *
	 * @param len
	 *            a <code>int</code> value
	 */
	public MessageBlock(final int len) {
		this.setLength(len);
	}

	/**
	 * Constructor from a block JDOM Element
	 *
	 * @param blockElement
	 *            a <code>Element</code> value
	 */
	public MessageBlock(final Element blockElement) {
		this.configure(blockElement);
	}

	/**
	 * Method configure() from a block JDOM Element <code><pre><block length=NUM /></pre></code>
	 *
	 * @param blockElement
	 *            a <code>Element</code> value
	 */
	public void configure(final Element blockElement) {
		// -1 is kept when the attribute is not a decimal integer. The no-arg constructor leaves 0
		// instead, and both mean no fixed length because only a positive length selects
		// READ_UP_TO_LENGTH.
		int len = -1;
		try {
			len = Integer.parseInt(JDOMUtilities.getAttribute(blockElement, "length"));
		} catch (final NumberFormatException nfe) {
			// Nothing to do
		}
		this.setLength(len);
	}
}
