package ar.com.cyrirel.common.service.process;

import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.common.utils.StringUtilities;

import org.jdom.Element;

/**
 * Proceso que forma parte de una secuencia de procesamiento. Se identifica por un id, un numero
 * de secuencia, un orden de ejecucion y un codigo de finalizacion esperado.
 */

public abstract class SequencedProcess extends Process implements Cloneable {
	
	/** Identificador del SequencialProcess actual */
	private String processId;
	
	/** Secuencia a la que pertenece el SequencialProcess */
	private int sequence;
	
	/**	Orden para que se realice la ejecucion del SequencialProcess */
	private int order;
	
	/** Codigo de finalizacion esperado para finalizar correctamente el SequencialProcess */
	private int endingCode;
	
	/** Retorna el Identificador del Proceso */
	public String getProcessId() {
		return processId;
	}
	
	/** Define el Identificador del Proceso */
	public void setProcessId(final String id) {
		processId = id;
	}
	
 	/** Recupera el codigo de finalizacion esperado para el SequenceProcess */
	public int getEndingCode() {
		return endingCode;
	}
	
 	/** Recupera el codigo de finalizacion esperado como un caracter alineado */
	public String getEndingCodeAsString() {
		// Formats to width 3 with '0' as the fill character, e.g. 7 gives "007".
		return StringUtilities.toRightAlignedFormat(String.valueOf(endingCode), 3, '0').toString();
	}	
	
 	/** Define el codigo de finalizacion esperado para el SequenceProcess */
	public void setEndingCode(final int endingCode) {
		this.endingCode	= endingCode;
	}
	
 	/** Recupera el numero de orden para que se realice la ejecucion del SequenceProcess */
	public int getOrder() {
		return order;
	}
	
 	/** Recupera el numero de orden para que se realice la ejecucion del SequenceProcess
 		como una cadena alineada a dos digitos. */
	public String getOrderAsString() {
		// Formats to width 2 with '0' as the fill character, e.g. 4 gives "04".
		return StringUtilities.toRightAlignedFormat(String.valueOf(order), 2, '0').toString();
	}

 	/** Define el numero de orden para que se realice la ejecucion del SequenceProcess */
	public void setOrder(int order) {
		this.order = order;
	}
	
	/** Define el numero de orden para que se realice la ejecucion del SequenceProcess.
		Este metodo permite, pasando una cadena, establecer el numero, de manera tal, que
		al devolver el numero como cadena, siempre retorna en formato 'right aligned'. */
	public void setOrderFromString(String orderStr) {
		// Non-numeric text, surrounding spaces or null throw NumberFormatException, and order is
		// left unchanged.
		order = Integer.parseInt(orderStr);
	}

 	/** Recupera el numero de Secuencia a la que pertenece el SequenceProcess. */
	public int getSequence() {
		return sequence;
	}
	
 	/** Recupera el numero de Secuencia a la que pertenece el SequenceProcess como una cadena. */
	public String getSequenceAsString() {
		return StringUtilities.toRightAlignedFormat(String.valueOf(sequence), 2, '0').toString();
	}

 	/** Define el numero de Secuencia a la cual pertence el SequenceProcess */
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

 	/** Define el numero de Secuencia a la cual pertence el SequenceProcess.
 		Este metodo permite, pasando una cadena, establecer el numero, de manera tal, que
 		al devolver el numero como cadena, siempre retorna en formato 'right aligned'. */
	public void setSequenceFromString(String sequence) {
		// Non-numeric text, surrounding spaces or null throw NumberFormatException, and sequence
		// is left unchanged.
		this.sequence = Integer.parseInt(sequence);
	}	
	
	/** Realiza el clone del SequencedProcess; retorna null si no se pudo clonar */
	public Object clone() {
		try {
			// This class implements Cloneable, so Object.clone does not throw here. The copy is
			// shallow: fields are copied, objects they refer to are shared.
			return(super.clone());
		}
		catch(final CloneNotSupportedException cnsEx) {
			return(null);
		}
	}
	
	/**
	 * Configura el SequentialProcess leyendo desde el elemento que lo identifica. Si falta el
	 * atributo 'id' o se produce una excepcion, el Proceso queda como no configurado.
	 * @param processElement Elemento con el cual se debera configurar el SequentialProcess.
	 */
	public void configure(final Element processElement) throws Exception {
		
		// The base configure never rethrows. This catch therefore handles failures in reading and
		// formatting the id.
		try {
			//Se llama a la clase padre:
			super.configure(processElement);
			
			//Se carga las propiedades especificas
			if(isConfigured()) {
				
				//Se captura el ID de secuencia
				final String id = JDOMUtilities.getAttribute(processElement,"id");

				// The id must be non-blank. It is stored untrimmed, formatted to width 2 with '0',
				// e.g. "5" becomes "05".
				if(id != null && !"".equals(id.trim())) {
					setProcessId(StringUtilities.toRightAlignedFormat(id, 2, '0').toString());
				}
				else {
					//Se deja no configurado al proceso
					setConfigured(false);

					// A missing id is logged at SEVERE and leaves the process unconfigured without
					// throwing.
					doLog(Process.LOG_SEVERE,"ERROR DE CONFIGURACION --> No se ha definido el atributo 'id' para el SequencedProcess");
				}

			}
								
		}
		catch(final Exception ex) {
			//Se deja no configurado al proceso
			setConfigured(false);
			
			doLogException(ex,getClass().getName(),"configure( Element processElement )");
		}
	}

}//-- Fin de SequenceProcess.java
