package ar.com.cyrirel.common.service.message;

import ar.com.cyrirel.common.utils.JDOMUtilities;

import org.jdom.Element;

/**
 * A header message
 *
 * Incluye informacion adicional para extraer el largo del body directamente de la cabecera
 */
public class TxtMessageHeader extends TxtMessageBlock {

	/**
	 * Instance variable definitions
	 */
	/** la posicion dentro del header del campo que expresa el largo del body */
	private int msgLengthPos;

	/** el tamaño del campo que expresa el largo */
	private int msgLengthLen;

	/** indica si la longitud de longitudPos+longitudLEn es el largo especificado o si es tot-header */
	private boolean lengthIncludesHeader;

	/**
	 * Getters & Setters
	 */
	public int getMsgLengthLen() {
		return this.msgLengthLen;
	}

	public void setMsgLengthLen(final int msgLengthLen) {
		this.msgLengthLen = msgLengthLen;
	}

	public int getMsgLengthPos() {
		return this.msgLengthPos;
	}

	public void setMsgLengthPos(final int msgLengthPos) {
		this.msgLengthPos = msgLengthPos;
	}

	public boolean getLengthIncludesHeader() {
		return this.lengthIncludesHeader;
	}

	public void setLengthIncludesHeader(final boolean lengthIncludesHeader) {
		this.lengthIncludesHeader = lengthIncludesHeader;
	}

	public TxtMessageHeader() {
		super();
		// -1 marks that no length field is configured.
		this.setMsgLengthPos(-1);
		this.setMsgLengthLen(-1);
	}

	public TxtMessageHeader(final int len) {
		super(len);
		this.setMsgLengthPos(-1);
		this.setMsgLengthLen(-1);
	}

	/**
	 * Constructor
	 *
	 * @param lengthPos
	 *            position of the length field inside the header
	 * @param lengthLen
	 *            length of the length field inside the header
	 */
	public TxtMessageHeader(final int lengthPos, final int lengthLen) {
		super();
		this.setMsgLengthPos(lengthPos);
		this.setMsgLengthLen(lengthLen);
	}

	/**
	 * constructor a partir de un elemento xml
	 */
	public TxtMessageHeader(final Element headerElement) {
		super();
		this.configure(headerElement);
	}

	/**
	 * constructor a partir de los valores completos de header.
	 */
	public TxtMessageHeader(final String header) {
		// Position and size keep Java's default 0, not -1, so the body length read from the header
		// is 0.
		super(header);
	}

	@Override
	public void configure(final Element headerElement) {
		int pos = -1;
		int len = -1;

		super.configure(headerElement);

		try {
			// If the position parses but the size does not, the parsed position is kept and the
			// size stays -1.
			pos = Integer.parseInt(JDOMUtilities.getAttribute(headerElement, "lengthFieldPos"));
			len = Integer.parseInt(JDOMUtilities.getAttribute(headerElement, "lengthFieldLen"));
		} catch (final NumberFormatException nfe) {
			// Nothing to do
		}

		this.setMsgLengthPos(pos);
		this.setMsgLengthLen(len);
		// Only "T", in any case, sets the flag; any other value, or none, clears it.
		this.setLengthIncludesHeader("T".equalsIgnoreCase(JDOMUtilities.getAttribute(headerElement, "lengthIncludesHeader")));
	}

	/**
	 * Method getBodyLengthFromString() extrae el largo del body del header
	 *
	 * @return el largo (0 en otro caso)
	 */
	public int getBodyLengthFromString(final String hdrString) {

		int result = 0;
		int lenPos = 0;
		int lenLen = 0;

		boolean includesHeader = this.getLengthIncludesHeader();

		lenPos = this.getMsgLengthPos();
		lenLen = this.getMsgLengthLen();

		// The header must hold the whole field. Example: "0012" with pos 0 and len 4 gives 12.
		if (hdrString.length() >= lenPos + lenLen) {
			try {
				// Example: "AB0012XY" with pos 2 and len 4 reads "0012", which is 12. Bad
				// positions or non-numeric text give 0.
				result = Integer.parseInt(hdrString.substring(lenPos, lenPos + lenLen).trim());

				if (includesHeader) {
					// Subtracts only the header value length, not its start or stop chars.
					// Example: 12 - 8 = 4.
					result -= hdrString.length();
				}

			} catch (final Exception ex) {
				result = 0;
			}
		}

		return result;
	}

	/**
	 * Method getBodyLengthFromString() extrae el largo del body del valor del header
	 *
	 * @return el largo (0 en otro caso)
	 */
	public int getBodyLengthFromString() {

		// Uses the stored header value, so it gives a real length only after buildFromString has
		// set it.
		return this.getBodyLengthFromString(this.getValue());

	}
}
