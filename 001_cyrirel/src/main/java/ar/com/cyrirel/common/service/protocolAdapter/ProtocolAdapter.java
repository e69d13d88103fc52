package ar.com.cyrirel.common.service.protocolAdapter;

import ar.com.cyrirel.common.service.process.Process;

/**
 * Clase base de los procesos que adaptan un mensaje al protocolo de su destino.
 */
public abstract class ProtocolAdapter extends Process {

}
