package ar.com.cyrirel.common.service.protocolAdapter;

import ar.com.cyrirel.common.service.process.Process;

import java.util.HashMap;

/**
 * Clase base de los procesos que adaptan un mensaje al protocolo de su destino. Por defecto no
 * modifica el mensaje: solo deja seguir la secuencia si no hubo errores anteriores.
 */
public abstract class ProtocolAdapter extends Process {

	public int execute(HashMap aContext, boolean errorFree) {
		if (!errorFree) {
			doLog(LOG_INFO, "No se ha ejecutado el proceso " + getClass().getName() + " debido a errores en procesos anteriores.");
			return 1;
		}
		doLog(LOG_FINER, "Se ha ejecutado el " + getClass().getName() + " en forma correcta");
		return 0;
	}
}
