package ar.com.cyrirel.common.service.message;

import org.jdom.Element;

/**
 * A text message is a header block followed by a body block, each written as start chars, value
 * and stop chars.
 */
public class TxtMessage extends Message {
	/**
	 * Instance variables
	 */

	/** The &quot;header&quot; block of the message */
	private TxtMessageHeader header;

	/** The &quot;data&quot; block of the message */
	private TxtMessageBody body;

	/**
	 * Getters & Setters
	 */
	public TxtMessageBody getBody() {
		return this.body;
	}

	public void setBody(final TxtMessageBody data) {
		this.body = data;
	}

	public TxtMessageHeader getHeader() {
		return this.header;
	}

	public void setHeader(final TxtMessageHeader header) {
		this.header = header;
	}

	/**
	 * Constructors
	 */

	/**
	 * Construccion por default
	 */
	public TxtMessage() {
		this.setHeader(new TxtMessageHeader());
		this.setBody(new TxtMessageBody());
	}

	/**
	 * Construccion a partir de una longitud conocida
	 */
	public TxtMessage(final int len) {
		super(len);

		this.setHeader(new TxtMessageHeader());
		this.setBody(new TxtMessageBody());
	}

	/**
	 * Construccion a partir de un elemento de tipo Message
	 */
	public TxtMessage(final Element messageElement) {
		// Header and body must exist before configure, which calls configure on both again and
		// reads the message length.
		this.setHeader(new TxtMessageHeader(messageElement.getChild("header")));
		this.setBody(new TxtMessageBody(messageElement.getChild("body")));

		this.configure(messageElement);
	}

	/**
	 * Construccion a partir directamente del header y del body
	 */
	public TxtMessage(final String header, final String body) {
		// Only values are set. With length 0 and no delimiters, both blocks report READ_NONE.
		this.setHeader(new TxtMessageHeader(header));
		this.setBody(new TxtMessageBody(body));
	}

	@Override
	public void configure(final Element messageElement) {
		super.configure(messageElement);

		this.getHeader().configure(messageElement.getChild("header"));
		this.getBody().configure(messageElement.getChild("body"));
	}

	/**
	 * Method getValue()
	 */
	public String getValue() {
		// Example: header "<", "H1", ">" and body "[", "data", "]" give "<H1>[data]".
		String result = "";

		// agrego el header
		result += this.getHeader().getStartChars();
		result += this.getHeader().getValue();
		result += this.getHeader().getStopChars();

		// agrego datos del mensaje
		result += this.getBody().getStartChars();
		result += this.getBody().getValue();
		result += this.getBody().getStopChars();

		// return
		return result;
	}

	/**
	 * Method buildFromString() construye el mensaje con el valor del string de entrada
	 * 
	 * @param msgString
	 *            the incoming message
	 */
	public void buildFromString(String msgString) throws Exception {
		// The header is read first and cut off the string; the body is then read from what
		// remains.
		String aux = "";

		// proceso el header.
		int readMethod = this.getHeader().getReadMethod();

		switch (readMethod) {
		case TxtMessageBlock.READ_UP_TO_LENGTH:
			// leo la cantidad de bytes indicados
			aux = msgString.substring(0, this.getHeader().getLength());
			break;

		case TxtMessageBlock.READ_WITH_END_BYTES:
			// leo desde donde corresponde hasta el siguiente char
			aux = this.readFromString(msgString, this.getHeader().getStartCharsValue(), this.getHeader().getStopCharsValue());
			break;

		case TxtMessageBlock.READ_WITH_END_STRING:
			// leo desde donde corresponde hasta el siguiente char
			aux = this.readFromString(msgString, this.getHeader().getStartChars(), this.getHeader().getStopChars());
			break;

		case TxtMessageBlock.READ_NONE:
		// With no header, the value stays "" and only the start and stop char lengths are cut
		// below.
		default:
			// no lleva header, asi que al body le paso el mensaje completo.
			break;
		}

		// seteo el header interno
		this.getHeader().setValue(aux);

		// Obtengo cual fue la cantidad de caracteres limpiados desde el mensaje
		int cleanCharsCount = (this.getHeader().getStartChars() + this.getHeader().getValue() + this.getHeader().getStopChars()).length();
		if (readMethod == TxtMessageBlock.READ_WITH_END_BYTES)
			cleanCharsCount = (new String(this.getHeader().getStartCharsValue()) + aux + new String(this.getHeader().getStopCharsValue())).length();

		// recorto el mensaje
		msgString = msgString.substring(cleanCharsCount);

		// proceso el body.
		aux = "";
		readMethod = this.getBody().getReadMethod();

		switch (readMethod) {
		case TxtMessageBlock.READ_UP_TO_LENGTH:
			// leo la cantidad de bytes indicados
			aux = msgString.substring(0, this.getBody().getLength());
			break;

		case TxtMessageBlock.READ_WITH_END_BYTES:
			// leo desde donde corresponde hasta el siguiente char
			aux = this.readFromString(msgString, this.getBody().getStartCharsValue(), this.getBody().getStopCharsValue());
			break;

		case TxtMessageBlock.READ_WITH_END_STRING:
			// leo desde donde corresponde hasta el siguiente char
			aux = this.readFromString(msgString, this.getBody().getStartChars(), this.getBody().getStopChars());
			break;

		case TxtMessageBlock.READ_NONE:
			// leo lo que esta definido en el header como body length
			aux = msgString.substring(0, this.getHeader().getBodyLengthFromString());
			break;

		// Unknown read methods leave the body empty.
		default:
			break;
		}

		// seteo el body
		this.getBody().setValue(aux);
	}

	/**
	 * Method readFromString(String, byte[], byte[]) lee desde el string de entrada, entre los bytes especificados
	 * 
	 * @param msgString
	 *            the incoming message
	 * @param startBytes
	 *            the starting value
	 * @param stopBytes
	 *            the stopping value
	 * @return String, el substring correspondiente
	 */
	private String readFromString(final String msgString, final byte[] startBytes, final byte[] stopBytes) throws Exception {

		// The bytes are decoded with the platform default charset.
		return this.readFromString(msgString, new String(startBytes), new String(stopBytes));
	}

	/**
	 * Method readFromString(String, String, String) lee desde el string de entrada, entre los chars especificados
	 * 
	 * @param msgString
	 *            the incoming message
	 * @param startChars
	 *            the starting value
	 * @param stopChars
	 *            the stopping value
	 * @return String, el substring correspondiente
	 */
	private String readFromString(final String msgString, final String startChars, final String stopChars) throws Exception {

		// The value ends at the first stop occurrence after the start chars.
		// Example: "<ab>c>" with "<" and ">" gives "ab".
		final int j = msgString.indexOf(stopChars, startChars.length());
		if (msgString.startsWith(startChars) && j > -1) {
			return msgString.substring(startChars.length(), j);
		} else {
			// Returns "" when the start chars do not match or the stop chars are absent.
			return "";
		}
	}
}
