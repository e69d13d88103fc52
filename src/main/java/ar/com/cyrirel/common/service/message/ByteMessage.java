package ar.com.cyrirel.common.service.message;

/**
 * Mensaje binario: su valor es un arreglo de bytes.
 */
public class ByteMessage extends Message {

	/** Valor del mensaje */
	private byte[] value;

	public byte[] getValue() {
		return this.value;
	}

	public void setValue(final byte[] value) {
		this.value = value;
	}
}
