package ar.com.cyrirel.common.service.process;

import ar.com.cyrirel.common.service.message.ByteMessage;
import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.utils.NumberUtilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

/**
 * Este proceso genera un registro en el Log de Eventos del Servicio, conteniendo la representacion
 * del Contexto, para conocer de esta manera su contenido.
 */

public class ContextDumper extends Process {
	
	/** Tabulador */
	private final String TAB = "\t";
	
	/** Nueva Linea */
	private final String NEWLINE = "\n";
	
	/**
	 * Realiza la configuracion del Proceso en forma basica, en caso de fallar, se reconfigura
	 * el Proceso como no configurado.
	 * @param processElement Objeto JDOM conteniendo la informacion de configuracion del proceso.
	 * @exception Exception En caso de ocurrir una excepcion, durante la configuracion del Proceso,
	 *            esta es registrada en el Log de Eventos, y relanzada.
	 */
	public void configure(final Element processElement) throws Exception {

		// A failure in the base configuration leaves this process unconfigured and is logged. It
		// is then rethrown, so the caller also sees it.
		try {
			super.configure(processElement);
		}
		catch(final Exception ex) {
			//Se deja no configurado al proceso
			setConfigured(false);
			doLogException(ex,getClass().getName(),"configure( Element processElement )");
			
			throw ex;
		}
	}

	/**
	 * Realiza el volcado del contexto en el archivo de registro del Servicio.
	 * @param aContext HashMap conteniendo la informacion compartida entre los Procesos que conforman
	 *        al Servicio.
	 * @return Entero conteniendo un codigo de completitud del Proceso: 0 si errorFree es verdadero,
	 *         1 en caso contrario.
	 */
	public int execute(final HashMap aContext, final boolean errorFree) {

		// Any exception while building or logging the dump is logged and swallowed. A failed dump
		// never changes the return code.
		try {
			//Se inicializa el buffer de salida del Proceso
			final StringBuffer buff = new StringBuffer("");
			
			buff.append(" -@-@-@-@-@-@__ VOLCADO DE CONTEXTO __@-@-@-@-@-@-");
			buff.append(NEWLINE);

			buff.append(volcarMapa(aContext,0));
			
			buff.append(NEWLINE);
			buff.append(" -@-@-@-@-@-@__ FIN DE VOLCADO __@-@-@-@-@-@-");
			
			// The whole dump is one FINER record, so it appears only when the service logger
			// accepts FINER.
			doLog(LOG_FINER,buff.toString());
			
		}
		catch(final Exception ex) {
			doLog(LOG_FINE,"Ha ocurrido una excepción. No se pudo realizar el volcado del contexto");
			doLogException(ex,getClass().getName(),"execute( HashMap aContext, boolean errorFree )");
		}

		// The result depends only on errorFree: 0 when true, 1 when false.
		return ((errorFree) ? 0 : 1);
	}
	
	/**
	 * Renders every entry of aMap between an opening and a closing marker, both indented
	 * nestLevel+1 tabs. Entries follow the map's own iteration order. Nested maps recurse through
	 * printValue, one tab deeper per level.
	 */
	private StringBuffer volcarMapa(Map aMap,int nestLevel) throws Exception {
		
		//Se inicializa el buffer de salida del Proceso
		final StringBuffer buff = new StringBuffer("");
			
		//Se obtiene un viewer del mapa de contexto
		final Iterator it = aMap.keySet().iterator();
		Object key;
		Object value;
			
		buff.append(printTabs(nestLevel+1));
		buff.append("|--------------------------------------------------------->");
		buff.append(NEWLINE);
			
		while(it.hasNext()) {
			key = it.next();
			// The value is looked up by key, so a key mapped to null and an absent key both print
			// as NULL.
			value = aMap.get(key);

			buff.append(printKey(key,nestLevel+1));
			buff.append(printValue(value,nestLevel+1));
				
			buff.append(NEWLINE);
		}
		
		buff.append(printTabs(nestLevel+1));
		buff.append("<---------------------------------------------------------|");
		
		return buff;
	}
	
	/**
	 * Produces ">KEY:'text'(class)" followed by a tab, or ">KEY:NULL" for a null key.
	 */
	private StringBuffer printKey(Object key,int nestLevel) {
		//Se inicializa el buffer de salida del Proceso
		final StringBuffer buff = new StringBuffer("");
			
		buff.append(printTabs(nestLevel));

		buff.append(">KEY:");
		if(key != null) {
			buff.append("'");
			if(key instanceof CharSequence) {
				buff.append(((CharSequence)key).toString());
			}
			else {
				buff.append(key.toString());
			}
			buff.append("'");
			buff.append("(");
			buff.append(key.getClass().getName());
			buff.append(")");
		}
		else {
			buff.append("NULL");
		}
		buff.append(TAB);
		
		return buff;
	}
	
	/**
	 * A nested Map starts on a new line and is dumped at this same nestLevel; volcarMapa adds the
	 * extra tab itself. The class name is appended for every non-null value, maps included.
	 */
	private StringBuffer printValue(Object value,int nestLevel) throws Exception {
		
		//Se inicializa el buffer de salida del Proceso
		final StringBuffer buff = new StringBuffer("");
		
		buff.append(printTabs(nestLevel));
		
		buff.append("-VALUE:");
		if(value != null) {
			
			if(value instanceof Map) {
				buff.append(NEWLINE);
				buff.append(volcarMapa((Map)value,nestLevel));
				printTabs(nestLevel);
			}
			else {
				if(value instanceof CharSequence) {
					buff.append("'");
					buff.append(((CharSequence)value).toString());
					buff.append("'");
					buff.append(TAB);
				}
				else if(value instanceof TxtMessage) {
					buff.append("__HEADER:");
					buff.append("'");
					buff.append(((TxtMessage)value).getHeader().getValue());
					buff.append("'");
					
					buff.append(" __BODY:");
					buff.append("'");
					buff.append(((TxtMessage)value).getBody().getValue());
					buff.append("'");
					
					buff.append(TAB);
				}
				else if(value instanceof ByteMessage) {
					buff.append("'");
					// A ByteMessage whose value is null prints as empty quotes.
					if(((ByteMessage)value).getValue() != null) {
						buff.append(NumberUtilities.convertToCharArray(((ByteMessage)value).getValue()));
					}
					buff.append("'");
					buff.append(TAB);
				}
				else {
					buff.append("'");
					buff.append(value.toString());
					buff.append("'");
					buff.append(TAB);
				}
			}
			buff.append("(");
			buff.append(value.getClass().getName());
			buff.append(")");
		}
		else {
			buff.append("NULL");
		}
		
		return buff;
	}
	
	/**
	 * For qty of 0 or less the loop does not run, and an empty buffer is returned.
	 */
	private StringBuffer printTabs(int qty) {
		//Se inicializa el buffer de salida del Proceso
		final StringBuffer buff = new StringBuffer("");
		
		for(int i=1;i<=qty;i++) {
			buff.append(TAB);
		}
		
		return buff;
	}
	
}//--
