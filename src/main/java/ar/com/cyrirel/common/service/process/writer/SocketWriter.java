package ar.com.cyrirel.common.service.process.writer;

import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.net.Socket;

import org.jdom.Element;

/**
 * Productor simple de mensajes.<br/>
 * Esta clase tiene la capacidad de establecer un nuevo socket con un host remoto o de
 * utilizar un socket ya establecido y escribir el mensaje en el.<br/>
 * En este último caso se supone que el socket ya se encuentra conectado por lo cual
 * no se hacen validaciones sobre el mismo y la manipulacion de la conexion es exclusiva
 * del productor.<br/>
 * La referencia al mensaje a escribir se obtiene a traves del contexto. Asi mismo si el productor
 * debe conectar un nuevo socket, la referencia a dicho socket debe ser cargada en el contexto.
 */
public class SocketWriter extends Writer {
	
	protected Socket socketToWrite = null; // socket utilizado para escribir el mensaje
	protected String socketContextKey; // clave del socket utilizado para escribir el mensaje en el contexto
	protected String ip; // IP al cual se conectara el socket que escribira el mensaje
	protected int port; // número de puerto del socket que escribirá el mensaje 
	/**
	 * closeDelay stays 0 unless closeAtEnd is on and a positive delay is configured.
	 */
	private boolean closeAtEnd;
	private int closeDelay;
	
	public SocketWriter(){
		super();
	}
	
	public void	setSocketToWrite( Socket newSocket ){
		this.socketToWrite = newSocket;
	}
	
	public Socket getSocketToWrite(){
		return this.socketToWrite;
	}
	
	protected String getSocketContextKey(){
		return socketContextKey;
	}
	
	protected void setSocketContextKey(String socketContextKey){
		this.socketContextKey = socketContextKey;
	}
	
	public String getIp(){
		return ip;
	}
	
	public void setIp(String ip){
		this.ip = ip;
	}
	
	public int getPort(){
		return port;
	}
	
	public void setPort(int port){
		this.port = port;
	}
	
	public boolean isCloseAtEnd(){
	    return closeAtEnd;
	}

    public void setCloseAtEnd(boolean closeAtEnd){
        this.closeAtEnd = closeAtEnd;
    }
    
    private void setCloseDelay( int closeDelay ){
        this.closeDelay = closeDelay;
    }
    
    public int getCloseDelay(){
        return this.closeDelay;
    }
    
    /**
     * Configuracion del productor de mensajes. Se obtiene la informacion del objeto que debe
     * ser producido. A traves de un juego de flags se indica donde se encuentra ese objeto.
	 * Si el lector de mensajes debe generar el socket sobre el listener se tomara la IP del
	 * host remoto y el n&uacute;mero de puerto al cual se conectara el socket.
	 * @param processElement Elemento XML que contiene la configuracion del lector de mensajes
	 */
	public void configure( Element processElement ) throws Exception{
	    // Errors are caught and logged, not rethrown, so a failed setup shows only through
	    // isConfigured().
	    Element elem = null;
	    int portNumber = 0;
	    int delayNumber = 0;
	    boolean hasContextKey = false;
	    boolean hasIpPort = false;
	    
	    try{
	    	super.configure( processElement );
	    	if( isConfigured() ){
	            elem = processElement.getChild("socket");
	            if(elem == null ){
					this.setConfigured(false);
					this.doLog( LOG_WARNING, "No se ha encontrado el elemento 'socket' en el archivo de configuracion" );
	            }else{
	                // obtener las configuraciones para el elemento socket
	                String socketKey = JDOMUtilities.getAttribute( elem, "contextKey" );
					String closeAtEndStr = JDOMUtilities.getAttribute( elem, "closeAtEnd" );
	                String ip = JDOMUtilities.getAttribute( elem, "ip" );
					String port = JDOMUtilities.getAttribute( elem, "port" );
					String delay =  JDOMUtilities.getAttribute( elem, "closeDelay" );
					// obtener el atributo messageContextKey
					String messageKey = JDOMUtilities.getAttribute( processElement,"messageContextKey" );
					//cargo los datos		
					if( messageKey == null || "".equals( messageKey ) ){
						// A missing messageContextKey marks the writer unconfigured, but the
						// remaining attributes are still read and logged.
						this.setConfigured( false );
						this.doLog( LOG_WARNING, "No se ha configurado correctamente el atributo 'messageContextKey' que indica en donde el reader almacena el mensaje leido" );
					}else{
						this.setMessageContextKey( messageKey );
						this.doLog( LOG_CONFIG, "El mensaje sera tomado del contexto con la clave: '" 
																					+ this.getMessageContextKey() + "'" );
					}// end. messageKey
		            // verificar que exista el contexto
					if( socketKey != null && !"".equals(socketKey.trim()) ){
					    this.setSocketContextKey(socketKey.trim());
					    hasContextKey = true;
					    this.doLog( LOG_CONFIG, "El socket se tomara del contexto a partir de la clave: '" 
								   														+ this.getSocketContextKey() + "'" );
					}// end. if
					// obtener si se debe o no cerrar el socket al final del proceso
					if( closeAtEndStr != null && !"".equals(closeAtEndStr) ){
						// Only "true" or "t", in any case, enable closing. Every other value,
						// blank included, leaves the socket open.
						if(!"true".equalsIgnoreCase(closeAtEndStr.trim()) && !"t".equalsIgnoreCase(closeAtEndStr.trim()) ){
							if(!"false".equalsIgnoreCase(closeAtEndStr.trim()) && !"f".equalsIgnoreCase(closeAtEndStr.trim()) ){
								// si llegamos aquí es porque el valor es ERRONEO y asignaremos el default por seguridad
								this.setCloseAtEnd( false );
								this.doLog( LOG_CONFIG, "La configuracion del cierre o no de socket al final de la lectura es ERRONEA: < DEFAULT: TRUE >" );
							}else{
								// el socket permanecera abierto al final de la escritura
								this.setCloseAtEnd( false );
								this.doLog( LOG_CONFIG, "Al finalizar cada lectura el socket permanecera ABIERTO" );
							}// end. if
						}else{
							// cerraremos el socket al final de la escritura
							this.setCloseAtEnd( true );
							this.doLog( LOG_CONFIG, "Al finalizar la escritura el socket sera CERRADO" );
						}// end. if
					}else{
						//	asignar el default
						this.setCloseAtEnd( false );
						this.doLog( LOG_CONFIG, "No se ha configurado el cierre o no de socket al final de la lectura: < DEFAULT: FALSE >" );
					}// end. if
					// obtener el delay para el cierre del socket
					if( this.isCloseAtEnd() ){
						// The delay is read only when closing is enabled. A non-numeric or
						// non-positive value leaves it at 0.
						if( delay != null && !"".equals( delay.trim() ) ){
							try{
								delayNumber = Integer.parseInt( delay.trim() );
							}catch( NumberFormatException nfex ){
								this.doLogException( nfex, this.getClass().getName(), "configure( Element processElement )" );
							}// end. try-catch
						}// end. if
						if( delayNumber > 0 ){
							this.setCloseDelay( delayNumber );
							this.doLog( LOG_CONFIG, "Tiempo de delay en el cierre del socket: " + this.getCloseDelay() );
					    }else{
					    	this.doLog( LOG_CONFIG, "No se ha configurado delay para el cierre del socket: < DEFAULT: 0 >" );
					    }// end. if
			    	}// end. if
					// obtener las configuraciones de Ip y puerto de conexion
					if( ip != null && !"".equals(ip.trim()) ){
					    this.setIp( ip.trim() ); // obtener la IP al cual se conectara
					    this.doLog( LOG_CONFIG, "IP a la cual se conectara el socket:: " + this.getIp() );
						// The port is considered only when an IP is given. A parse error leaves
						// portNumber at 0, which the range check then rejects.
						if( port != null && !"".equals(port.trim()) ){
						    try{
						        portNumber = Integer.parseInt(port.trim());
						    }catch(NumberFormatException nfex){
						        this.doLogException( nfex, this.getClass().getName(), "configure( Element processElement )" );
						    }// end. try-catch
						}// end. if
						// Accepted ports are 1 to 65535.
						if( portNumber > 0 && portNumber < 65536 ){
						    this.setPort( portNumber ); //  Puerto al cual se conectara el socket
						    hasIpPort = true;
						    this.doLog( LOG_CONFIG, "Numero de puerto a utilizar en la escritura: " + this.getPort() );
						}else{
							this.doLog( LOG_CONFIG, "No se ha configurado el puerto a utilizar para la escritura" );
						}// end. if
					}else{
						this.doLog( LOG_CONFIG, "No se ha configurado la IP a utilizar para la escritura" );
					}// end. if
	            }// end. if(elem==null)
	            // si hasta aquí no hay contexto para el socket y no se configuro el ip y puerto
	            // el productor no puede continuar
	            if( !hasContextKey && !hasIpPort ){
	                // The writer needs either a context socket key or both an IP and a port. With
	                // neither, including when the 'socket' element is absent, it stays
	                // unconfigured.
	                this.setConfigured( false );
	            }// end. if
	    	}// end. if
		}catch( Exception ex ){
			this.setConfigured( false );
			this.doLogException( ex, this.getClass().getName(), "configure( Element processElement )" );
		}// end. try-catch
	}// end. configure()
	/**
	 * Verifica si se debe cerrar o no el socket y, de serle requerido, cierra el writer y el socket.
	 * @param writer Writer utilizado para escribir el mensaje en el socket
	 */
	protected void checkSocketClosing( java.io.Writer writer ){
		// When the writer is null nothing is closed, whatever closeAtEnd says.
		if( writer != null ){
			if( this.isCloseAtEnd() && !this.getSocketToWrite().isClosed() ){
				try{
					// The delay gives the peer time to take the data before the socket goes away.
					Thread.sleep( this.getCloseDelay() );
					// Closing the writer first flushes anything it buffered before the socket goes
					// away.
					writer.close();
					this.getSocketToWrite().close();
					this.doLog( LOG_FINEST, "El socket de lectura ha sido cerrado" );
				}catch( Exception ioex ){
					this.doLog( LOG_INFO, "No se pudo cerrar el socket de lectura" );
				}// end. try / catch
			}else{
				this.doLog( LOG_FINEST, "El socket de permanecera abierto para su utilizacion" );
			}// end. if 
		}// end. if 
	}// end. checkSocketClosing()
}// end. SocketWriter
