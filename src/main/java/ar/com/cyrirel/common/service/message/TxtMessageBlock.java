package ar.com.cyrirel.common.service.message;

import ar.com.cyrirel.common.utils.JDOMUtilities;

import org.jdom.Element;

/**
 * Esta clase intenta simplificar el manejo de mensajes de texto, indicando solamente como deberían ser construidos e interpretados.
 *
 * Los caracteres de inicio/fin pueden indicarse como texto o como secuencia de bytes.
 */
public class TxtMessageBlock extends MessageBlock {

	/**
	 * Lee un bloque usando el largo del propio bloque indicado en bloque
	 *
	 */
	public final static int READ_UP_TO_LENGTH = 0;

	/**
	 * Lee un bloque hasta encontrar la cadena de caracteres stopChars definida para el bloque
	 */
	public static final int READ_WITH_END_STRING = -1;

	/**
	 * Lee un bloque hasta encontrar la secuencia de bytes definida por el bloque
	 */
	public static final int READ_WITH_END_BYTES = -2;

	/**
	 * Lee un bloque usando el largo indicado en el header del mensaje
	 */
	public static final int READ_NONE = -3;

	/**
	 * Instance variables
	 */
	/** the message block value */
	private String value = "";

	/** the starting characters */
	private String startChars = "";

	/** the ending characters */
	private String stopChars = "";

	/** the starting byte values */
	private byte[] startCharsValue = new byte[0];

	/** the ending byte values */
	private byte[] stopCharsValue = new byte[0];

	/**
	 * Getters & Setters
	 */
	public byte[] getStartCharsValue() {
		return this.startCharsValue;
	}

	public void setStartCharsValue(final byte[] startCharsValue) {
		this.startCharsValue = startCharsValue;
	}

	public byte[] getStopCharsValue() {
		return this.stopCharsValue;
	}

	public void setStopCharsValue(final byte[] stopCharsValue) {
		this.stopCharsValue = stopCharsValue;
	}

	/**
	 * Constructors
	 */

	public TxtMessageBlock() {
		super();
	}

	public TxtMessageBlock(final int len) {
		super(len);
	}

	public TxtMessageBlock(final Element txtBlockElement) {
		super();
		this.configure(txtBlockElement);
	}

	/**
	 * Only the value is set. Delimiters are empty and the length is 0, so this block reads as
	 * READ_NONE.
	 */
	public TxtMessageBlock(final String blockMsg) {
		super();
		this.setValue(blockMsg);
	}

	public String getStartChars() {
		return this.startChars;
	}

	public void setStartChars(final String initialChars) {
		this.startChars = initialChars;
	}

	public String getStopChars() {
		return this.stopChars;
	}

	public void setStopChars(final String finalChars) {
		this.stopChars = finalChars;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	/**
	 * Method configure()
	 */
	@Override
	public void configure(final Element blockElement) {
		String aux = "";
		super.configure(blockElement);

		// Obtengo los caracteres iniciales
		aux = JDOMUtilities.getAttribute(blockElement, "startChars");
		// Escaped angle brackets in the attribute text are turned back into < and >. These
		// patterns have no regex metacharacters.
		aux = aux.replaceAll("&lt;", "<");
		aux = aux.replaceAll("&gt;", ">");

		// Trimmed, so leading or trailing whitespace can never be part of a delimiter.
		this.setStartChars(aux.trim());

		// Obtengo los caracteres finales
		aux = JDOMUtilities.getAttribute(blockElement, "stopChars");
		aux = aux.replaceAll("&lt;", "<");
		aux = aux.replaceAll("&gt;", ">");

		this.setStopChars(aux.trim());

		// ---------------------------------------------------------------------------
		// 	los valores de start/stop char bytes pueden venir separados por el caracter ';'
		// ---------------------------------------------------------------------------

		// Obtengo los valores de los caracteres iniciales
		String startCharsValue = JDOMUtilities.getAttribute(blockElement, "startCharsValue");

		// An empty attribute keeps the current byte array. Values are decimal bytes separated by
		// ';', e.g. "2;3" gives {2, 3}.
		if (!"".equals(startCharsValue)) {
			// armo el array de bytes desde el string
			final String[] aStart = startCharsValue.split(";");
			final byte[] charValues = new byte[aStart.length];

			for (int i = 0; i < aStart.length; i++) {
				// Byte.parseByte accepts only -128 to 127 with no surrounding spaces, so "200" or
				// " 3" throws NumberFormatException out of configure.
				charValues[i] = Byte.parseByte(aStart[i]);
			}

			this.setStartCharsValue(charValues);
		}

		// Obtengo los valores de los carecteres finales
		String stopCharsValue = JDOMUtilities.getAttribute(blockElement, "stopCharsValue");

		if (!"".equals(stopCharsValue)) {
			// armo el array de bytes desde el string
			final String[] aStop = stopCharsValue.split(";");
			final byte[] charValues = new byte[aStop.length];

			for (int i = 0; i < aStop.length; i++) {
				charValues[i] = Byte.parseByte(aStop[i]);
			}

			this.setStopCharsValue(charValues);
		}

	}

	/**
	 * Method getReadMethod()
	 *
	 * Indica cual es la forma de leer un bloque a partir de la informacion que se ha configurado para el mismo.
	 *
	 * El orden de evaluacion es el siguiente:
	 * - si tiene definida una longitud, entonces se leera con esta especificacion.
	 * - si se especificaron los caracteres del fin, entonces se leera un bloque hasta encontrar dichos caracteres.
	 * - si se especificaron los bytes del fin, entonces se leera un bloque hasta encontrar dichos bytes.
	 * - en cualquier otro caso se leera el bloque completo (el tamaño se obtendra a partir del bloqure header del Msg)
	 *
	 * @return int
	 */
	public int getReadMethod() {
		// Used when there is no positive length, no stop chars and no stop bytes. A header then
		// holds nothing, and a body takes its length from the header field.
		int result = TxtMessageBlock.READ_NONE;

		// le doy mas prioridad al largo por encima de cualquier otro parametro
		if (this.getLength() > 0) {
			// Only a positive length counts; 0 and -1 fall through to the delimiter checks.
			result = TxtMessageBlock.READ_UP_TO_LENGTH;
		} else if (!"".equals(this.getStopChars().trim())) {
			result = TxtMessageBlock.READ_WITH_END_STRING;
		} else if (this.getStopCharsValue().length > 0) {
			result = TxtMessageBlock.READ_WITH_END_BYTES;
		}

		return result;
	}
}
