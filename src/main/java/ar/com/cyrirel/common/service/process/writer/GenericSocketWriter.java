/*
 * Sends a message from the context over a new socket to one of several configured destinations.
 * configure reads the message type, the context key whose value selects the destination, and one
 * Destination per destination element into a map keyed by its msgKey. execute looks up that key in
 * the context, connects to the matching destination, and writes either the bytes of a ByteMessage
 * or the text of a TxtMessage. The socket is then closed or kept per the destination's setting and
 * stored in the context; the result is 0 on success and 1 on any failure.
 */
package ar.com.cyrirel.common.service.process.writer;

import ar.com.cyrirel.common.service.message.ByteMessage;
import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.common.utils.NumberUtilities;
import ar.com.cyrirel.common.utils.StringUtilities;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;

public class GenericSocketWriter extends SocketWriter {

	/**
	 * Destinations keyed by msgKey; execute selects one by the value the context holds under
	 * genericKey.
	 */
	private HashMap destinationList = null;
	private boolean binaryMessage = false;
	private static final String MSG_TXT = "TEXT";
	private static final String MSG_BIN = "BINARY";
	
	private String genericKey = "";

	public GenericSocketWriter(){
		this.destinationList = new HashMap();
	}

	protected HashMap getDestinationList(){
		return destinationList;
	}

	private void setDestinationList(HashMap destinationList){
		this.destinationList = destinationList;
	}


	public void configure(Element anElement) throws Exception{
		super.configure(anElement);
		String sType = JDOMUtilities.getParameter(anElement, "messageType");
		// The match ignores case, so "text" or "Binary" also work; any other value leaves
		// binaryMessage unchanged, false by default.
		if( MSG_TXT.equals( sType.toUpperCase() ) ){
			this.setBinaryMessage( false );
		}else if( MSG_BIN.equals( sType.toUpperCase() ) ){
			this.setBinaryMessage( true );
		}
		
		this.setGenericKey( JDOMUtilities.getParameter(anElement, "genericKey") );
		
		Element eDestinations = anElement.getChild("destinations");
		Iterator itDestinos = eDestinations.getChildren("destination").iterator();
		while( itDestinos.hasNext() ){
			Element e = (Element) itDestinos.next();
			Destination dest = new Destination();
			dest.setName( JDOMUtilities.getAttribute(e, "msgKey") );
			dest.setIp( JDOMUtilities.getAttribute(e, "ip") );
			dest.setPort( JDOMUtilities.getAttribute(e, "port") );
			dest.setTimeOut( Integer.parseInt(JDOMUtilities.getAttribute(e, "timeOut")) );
			// Only "T" or "t" enables closing; "true" becomes "TRUE", which is not "T", so it
			// leaves closeAtEnd false.
			if( "T".equals( JDOMUtilities.getAttribute(e, "closeAtEnd").toUpperCase() ) ){
			    dest.setCloseAtEnd(true);
			}else{
			    dest.setCloseAtEnd(false);
			}// end. if-else 
			// A repeated msgKey replaces the earlier destination, so the last one in the file
			// wins.
			this.getDestinationList().put(dest.getName(), dest );
		}
	}

	public int execute(HashMap aContext, boolean errorFree){
		TxtMessage txtMessage = null;
		ByteMessage binMessage = null;
		BufferedWriter writer = null;
		DataOutputStream dos = null;
		String outputMessage = "";
		int execResult = 0;
		Socket newSocket = null;
		if( errorFree ){
		    try{
				String key = (String)aContext.get( this.getGenericKey() );
				// If no destination has this key, dest is null and the resulting exception ends in
				// the generic catch, returning 1.
				Destination dest = (Destination)this.getDestinationList().get( key );
				newSocket = new Socket( dest.getIp(), dest.getPortAsInt() );
				// Stored in the shared field, so isClosed and close below act on this same
				// connection.
				this.setSocketToWrite( newSocket );
				this.doLog( LOG_FINER, " >> Clave del socket: " + key + "(" + dest.getIp() 
				        + "/" + dest.getPort() + ")" );
				// The timeout only limits reads on this socket; a value of 0 means reads wait with
				// no limit.
				this.getSocketToWrite().setSoTimeout( dest.getTimeOut() );
				if(this.isBinaryMessage()){
					binMessage = (ByteMessage)aContext.get( this.getMessageContextKey() );
					dos = new DataOutputStream( this.getSocketToWrite().getOutputStream() );
					dos.write( binMessage.getValue() );
					dos.flush();
					this.doLog( LOG_FINER, " >> Escrito: \r\n" + NumberUtilities.getPrintToHexa(binMessage.getValue()) );
				}else{
					txtMessage = (TxtMessage)aContext.get( this.getMessageContextKey() );
					writer = new BufferedWriter( new OutputStreamWriter( this.getSocketToWrite().getOutputStream() ) );
					outputMessage = txtMessage.getValue();
				    writer.write( outputMessage );
		            writer.flush();
		            this.doLog( LOG_FINER, " >> Escrito: " + outputMessage );
				}
				if( dest.isCloseAtEnd() && !this.getSocketToWrite().isClosed() ){
                try{
					// The pause lets the peer take the data before the stream and socket are
					// closed.
					Thread.sleep( dest.getCloseDelay() );
					// se cierra el stream utilizado segun el tipo de mensaje
					if( writer != null ){
						writer.close();
					}
					if( dos != null ){
						dos.close();
					}
                    this.getSocketToWrite().close();
                }catch( IOException ioex ){
                	this.doLog( LOG_WARNING, " >> Error trying close connection. " + StringUtilities.Stack2String( ioex ) );
                }// end. try-catch
            }// end. if
				// The socket is stored whether or not it was closed above, so later steps may
				// receive a closed socket.
				aContext.put( this.getSocketContextKey(), newSocket );
		    }catch(ConnectException cEx){
			    execResult = 1;
			    this.doLog( LOG_WARNING, " >> Cannot connect to host. " );
			    this.doLog( LOG_WARNING, " >> Trying Connect to -> " + this.getIp() + ":" + this.getPort() );
		    }catch(Exception ex){
			    execResult = 1;
			    this.doLog( LOG_WARNING, " >>  Error: No se pudo ejecutar el proceso " 
			    		+ getClass().getName() + " en forma correcta. " +  StringUtilities.Stack2String( ex ) );
			    // Closes the socket opened in this call when the failure happened after
			    // connecting; a ConnectException leaves newSocket null.
			    if( newSocket != null ){
			    	try{ newSocket.close(); }catch( IOException ioex ){}
			    }// end. if
		    }// end. try-catch
		}else{
			// errorFree is false in this branch, so the result is always 1.
			execResult = errorFree ? 0 : 1;
			this.doLog( LOG_INFO, " >> No se ha ejecutado el proceso " 
								+ getClass().getName() + " debido a errores en procesos anteriores." );
		}// end. if-else
		return execResult;
	}// end. execute()

	public boolean isBinaryMessage(){
		return binaryMessage;
	}

	public void setBinaryMessage( boolean binaryMessage ){
		this.binaryMessage = binaryMessage;
	}

	public String getGenericKey() {
		return genericKey;
	}

	public void setGenericKey( String genericKey ) {
		this.genericKey = genericKey;
	}
}
