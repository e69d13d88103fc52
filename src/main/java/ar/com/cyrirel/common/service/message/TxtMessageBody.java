package ar.com.cyrirel.common.service.message;

import org.jdom.Element;

/**
 * A body message
 */
public class TxtMessageBody extends TxtMessageBlock {
	/**
	 * Constructors
	 */

	/** empty constructor */
	public TxtMessageBody() {
		super();
	}

	/** Ctor. a partir del tamaño del propio cuerpo */
	public TxtMessageBody(final int len) {
		// A positive len makes the body read as a fixed-length block.
		super(len);
	}

	/**
	 * constructor a partir de un elemento xml
	 */
	public TxtMessageBody(final Element bodyElement) {
		super(bodyElement);
	}

	/**
	 * Constructor a partir del texto de un body completo
	 */
	public TxtMessageBody(final String body) {
		// Only the value is set, so the body reads as READ_NONE.
		super(body);
	}

}
