/*
 * Builds a JMS queue sender from XML attributes and sends one text message per execute call.
 * configure must run first, since execute reads the names and credentials it stores. Each call
 * looks up the queue and factory, opens a fresh connection, sends, and closes that connection in
 * finally, so nothing is kept between calls.
 */
package ar.com.cyrirel.common.service.process.writer;

import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.util.HashMap;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.jdom.Element;

/**
 * Envia el valor del TxtMessage que esta bajo 'messageContextKey' como TextMessage a una cola JMS.
 * La cola y la fabrica de conexiones se buscan por JNDI, como en JMSQueueListener.
 */
public class JMSWriter extends Writer {

	private String connectionFactoryName;
	private String queueName;
	private String user;
	private String password;

	public void configure( Element writerElement ) throws Exception
	{
		super.configure( writerElement );
		connectionFactoryName = JDOMUtilities.getAttribute( writerElement, "connectionFactory" );
		queueName = JDOMUtilities.getAttribute( writerElement, "queue" );
		user = JDOMUtilities.getAttribute( writerElement, "user" );
		password = JDOMUtilities.getAttribute( writerElement, "password" );
		// The value is stored as read, with no check. If the context holds nothing under it, the
		// getValue call at send time throws and execute returns 1.
		setMessageContextKey( JDOMUtilities.getAttribute( writerElement, "messageContextKey" ) );
	}

	public int execute( HashMap aContext, boolean errorFree )
	{
		// Earlier failures return 1 before any JNDI or connection work is done.
		if( !errorFree )
		{
			doLog( LOG_INFO, " >> No se ha ejecutado el proceso " + getClass().getName() + " debido a errores en procesos anteriores." );
			return 1;
		}
		QueueConnection qc = null;
		try
		{
			Context ictx = new InitialContext();
			Queue queue = (Queue) ictx.lookup( queueName );
			QueueConnectionFactory qcf = (QueueConnectionFactory) ictx.lookup( connectionFactoryName );
			ictx.close();
			qc = qcf.createQueueConnection( user, password );
			// The session is not transacted, so send takes effect without a commit.
			QueueSession qs = qc.createQueueSession( false, Session.AUTO_ACKNOWLEDGE );
			// A missing entry, or one that is not a TxtMessage, throws here after the connection
			// is open, and the finally block still closes it.
			String text = ( (TxtMessage)aContext.get( getMessageContextKey() ) ).getValue();
			qs.createSender( queue ).send( qs.createTextMessage( text ) );
			doLog( LOG_FINER, "--> ENVIADO a la cola " + queueName + ": " + text );
			return 0;
		}
		catch( Exception ex )
		{
			doLogException( ex, getClass().getName(), "execute( HashMap aContext, boolean errorFree )" );
			return 1;
		}
		finally
		{
			try
			{
				// qc stays null when the lookup or connection creation fails, so only an opened
				// connection is closed. A close error is logged and does not change the returned
				// result.
				if( qc != null )
					qc.close();
			}
			catch( Exception ex )
			{
				doLogException( ex, getClass().getName(), "execute( HashMap aContext, boolean errorFree )" );
			}
		}
	}
}
