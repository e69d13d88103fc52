/*
 * Base class for message writers. It holds the key under which subclasses look up the message in
 * the execution context map, and configure only delegates to Process.
 */
package ar.com.cyrirel.common.service.process.writer;

import org.jdom.Element;

/**
 * Clase base de los escritores de mensajes
 */
public class Writer extends ar.com.cyrirel.common.service.process.Process
{
	private String messageContextKey;

	
	protected String getMessageContextKey(){ return messageContextKey; }
	protected void setMessageContextKey( String messageContextKey ){ this.messageContextKey = messageContextKey; }	
	
	public Writer() {}

	/**
	 * Configura el writer
	 */
	public void configure( Element writerElement ) throws Exception
	{
		super.configure( writerElement );
	}
}
