package ar.com.cyrirel.common.service.process.writer;

import ar.com.cyrirel.common.service.message.ByteMessage;
import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.common.utils.NumberUtilities;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;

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
public class ISOSocketWriter extends SocketWriter{
	
	/**
	 * Permite agregar o no la longitud del mensaje al final de los mismos.
	 */
	private boolean addMessageSize = false;
	public boolean isAddMessageSize(){ return this.addMessageSize; }
	public void setAddMessageSize( boolean value ){ this.addMessageSize = value; }
	
	public ISOSocketWriter(){
		super();
	}
	
	/**
	 * Configuracion del producor de mensajes. Se obtiene la informacion del objeto que debe
	 * ser producido. A traves de un juego de flags se indica donde se encuentra ese objeto.
	 * Si el lector de mensajes debe generar el socket sobre el listener se tomara la IP del
	 * host remoto y el n&uacute;mero de puerto al cual se conectara el socket.
	 * @param processElement Elemento XML que contiene la configuracion del lector de mensajes
	 * @throws Exception si ocurre un error al configurar el lector.
	 */
	public void configure( Element processElement ) throws Exception{
		super.configure( processElement );
		// An empty parameter keeps the default false. Any value other than "true", in any case,
		// sets it false.
		String result = JDOMUtilities.getParameter( processElement, "addMessageSize" );
		if( !"".equals( result ) ){
			this.setAddMessageSize( Boolean.parseBoolean( result ) );
		}
	}// end. configure()
	
	/**
	 * Builds a two-byte length, high byte first. For example, 300 gives {1, 44}, since 300/256 = 1
	 * and 300%256 = 44. Lengths above 65535 lose their upper bits in the byte cast.
	 */
	private byte[] getMessageSize( int messageLength ) throws Exception{
		byte[]	auxBytes = new byte[2];
			
		try{			
			int		messageSize;
			int		LBM;
			int		HBM;
			messageSize  = messageLength;
			
			// For lengths 0 to 255 the division would also give a leading 0, so both branches
			// produce the same bytes in that range.
			if( messageSize > 255 ){
				LBM = messageSize/256;
				HBM = messageSize%256;
				
				auxBytes[0] = (byte)LBM;
				auxBytes[1] = (byte)HBM;
				
			}else{
				auxBytes[0] = 0x00;
				auxBytes[1] = (byte)messageSize;
			}
		}catch( Exception ex ){
			throw ex;
		}
		
		return( auxBytes );
    }
	/**
	 * Ejecucion de la tarea. El mensaje a escribir es tomado del contexto. 
	 * Si el contexto posee un socket bajo la clave configurada se utiliza ese socket, de lo
	 * contrario se conecta uno nuevo. Se opera sobre el socket establecido para
	 * escribir el mensaje.
	 * 
	 * @param aContext HashMap que será utilizado para guardar información y compartirla con el resto de los procesos.
	 * @param errorFree flag que indica si se produjeron errores en la ejecución de los procesos anteriores. El valor de este parámetro tiene que ver con el atributo <code>onError</code> configurado.
	 * @return 0 si el procesamiento fue exitoso, 1 de lo contrario.
	 */
	public int execute( HashMap aContext, boolean errorFree ){
		int execResult = 0;
		setInitTime( System.currentTimeMillis() );
		DataOutputStream dos = null;
		if( errorFree ){
			try{	
				ByteMessage message = (ByteMessage)aContext.get( this.getMessageContextKey() );
				// A socket already in the context is reused as is, with no check that it is still
				// connected.
				if( aContext.get( this.getSocketContextKey() ) != null ){
					this.setSocketToWrite( (Socket)aContext.get( this.getSocketContextKey() ) );
				}else{
					this.setSocketToWrite( new Socket( this.getIp(), this.getPort() ) ); 
					// The new socket is published under the context key so a later step can use
					// the same connection.
					if( this.getSocketContextKey() != null ){
						// verifico si hay que almacenar en el contexto la conexión para la lectura
						aContext.put( this.getSocketContextKey() , this.getSocketToWrite() );
					}// end. if
				}// end. if-else
				this.doLog( LOG_FINEST, "Clave del socket: " + this.getSocketContextKey() + "/" + this.getMessageContextKey() );
				// obtener la referencia del outstream para escribir en el mismo
				dos = new DataOutputStream( this.getSocketToWrite().getOutputStream() );
				// escribir el mensaje en el socket
				if( this.isAddMessageSize() ){
					byte[] size = this.getMessageSize( message.getValue().length );
					// The message bytes are passed first and the size bytes second.
					byte[] fullMessage = NumberUtilities.AppendToVector( message.getValue(), size );
					dos.write( fullMessage );
				}else{
					dos.write( message.getValue() );
				}
				
				dos.flush(); // enviar el mensaje
				// Logs the bytes just sent; nothing is read back from the socket.
				byte[] answer = message.getValue();
				String inputBuffer = "[None]";
				if( answer != null ){
					inputBuffer = NumberUtilities.getPrintToHexa( answer );
				}
				// Only the first writer in a flow stamps responseTime; later ones keep the
				// existing value.
				if ( aContext.get( "responseTime") == null ){
					aContext.put( "responseTime", String.valueOf(new Date().getTime()) );
				}
				
				this.doLog( LOG_FINER, "\r\n [ISO WRITER]  \r\n" + inputBuffer );
				
				// Closing here also closes a socket taken from the context, so later steps that
				// share it can no longer use it. A socket that no context key keeps is always closed.
				if( ( this.isCloseAtEnd() || this.getSocketContextKey() == null ) && !this.getSocketToWrite().isClosed() ){
					try{
						dos.close();
						this.getSocketToWrite().close();
					}catch( IOException ioex ){
						this.doLogException( ioex, getClass().getName(), "execute( HashMap aContext, boolean errorFree )" );
					}// end. try-catch
				}// end. if
			}catch( ConnectException cEx ){
				execResult = 1;
				this.doLog( LOG_WARNING, "[ISO WRITER] Cannot connect to host. " );
				this.doLog( LOG_WARNING, "[ISO WRITER] Trying Connect to -> " 
						+ this.getIp() + ":" + this.getPort() );
			}catch( Exception ex ){
				execResult = 1;
				this.doLogException( ex, getClass().getName(), "execute( HashMap aContext, boolean errorFree )" );
				if( this.getSocketContextKey() == null && this.getSocketToWrite() != null ){
					try{ this.getSocketToWrite().close(); }catch( IOException ioex ){}
				}// end. if
			}// end. try-catch
		}else{
			// errorFree is false in this branch, so the result is always 1.
			execResult = errorFree ? 0 : 1;
			this.doLog( LOG_INFO, "No se ha ejecutado el proceso " 
						+ this.getClass().getName() + " debido a errores en procesos anteriores." );
		}// end. if-else
		
		// The end time is recorded on every path, failures included.
		this.setEndTime(System.currentTimeMillis());
		return execResult;
	}// end. execute()

}// end. ISOSocketWriter
