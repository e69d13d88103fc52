package ar.com.cyrirel.common.service.listener;

import ar.com.cyrirel.common.service.controller.FlowController;
import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.util.logging.Level;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.jdom.Element;

public class JMSQueueListener extends Listener {

	private String connectionFactoryName;

	private String queueName;

	private String user;

	private String password;
	
	private String messageContextKey;

	private String getConnectionFactoryName() {
		return connectionFactoryName;
	}
	
	private void setConnectionFactoryName(String connectionFactoryName) {
		this.connectionFactoryName = connectionFactoryName;
	}

	private String getPassword() {
		return password;
	}

	private void setPassword(String password) {
		this.password = password;
	}

	private String getQueueName() {
		return queueName;
	}

	private void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	private String getUser() {
		return user;
	}

	private void setUser(String user) {
		this.user = user;
	}
	
	private String getMessageContextKey() {
		return messageContextKey;
	}

	private void setMessageContextKey(String messageContextKey) {
		this.messageContextKey = messageContextKey;
	}

	@Override
	public boolean configure(Element anElement) {
		try {
			// Attributes are read only when the base configuration succeeds; any exception is
			// logged and reported as false.
			boolean result = super.configure(anElement);
			if (result) {
				setConnectionFactoryName(JDOMUtilities.getAttribute(anElement, "connectionFactory"));
				setQueueName(JDOMUtilities.getAttribute(anElement, "queue"));
				setUser(JDOMUtilities.getAttribute(anElement, "user"));
				setPassword(JDOMUtilities.getAttribute(anElement, "password"));
				setMessageContextKey(JDOMUtilities.getAttribute(anElement, "messageContextKey"));
			}
			return result;
		} catch (Exception ex) {
			doLogException(ex, "configure( Element anElement )");
			return false;
		}
	}

	/**
	 * Registra en el log el contenido del mensaje recibido.
	 * 
	 * @param msg
	 * @throws Exception
	 */
	private void logJMSMessage(Message msg) throws Exception {
		if (msg instanceof TextMessage)
			doLog(Level.FINEST, "<-- RECIBIDO: " + ((TextMessage) msg).getText());
		else
			doLog(Level.FINEST, "<-- RECIBIDO: " + msg);
	}

	/**
	 * Obtiene un objeto FlowController a partir del Pool.
	 * 
	 * @return el controller configurado, o null si no se pudo configurar
	 * @throws Exception
	 */
	private FlowController getConfiguredController() throws Exception {
		FlowController aController = getPool().borrowController();
		// Pooled controllers are configured only once; reused ones keep the name and service
		// context they were given the first time.
		if (!aController.isConfigured()) {
			incrementControllerCount();
			// El nombre del controller se formara por el nombre del servicio al
			// cual pertenece mas un numero secuencial
			aController.setControllerName(getServiceContext().get("serviceName") + "_"
					+ getControllerCount());
			aController.setServiceName(getServiceName());
			if (!aController.configure(getControllerElement())) {
				// Invalidated so the unconfigured controller is not returned to the pool for later
				// messages.
				getPool().invalidateObject(aController);
				doLog(Level.WARNING, "ERROR DE CONFIGURACION: La transaccion ha fallado. No se pudo configurar el FlowController");
				return null;
			}
			aController.initialize();
			// Spins until the controller reports it is waiting, so the caller can put the message
			// in its context and activate it.
			while (!aController.isWaiting())
				Thread.yield();
			aController.getContext().put("serviceContext", getServiceContext());
		}
		return aController;		
	}

	/**
	 * Convierto el mensaje recibido a un TxtMessage
	 * @param msg
	 * @return
	 * @throws Exception
	 */
	private TxtMessage convertToTxtMessage(Message msg) throws Exception {
		TxtMessage cyrirelMessage = new TxtMessage();
		// For any other message type the body value is left unset.
		if (msg instanceof TextMessage) {
			String msgStr = ((TextMessage) msg).getText();
			// Aqui hago la conversion a un objeto TxtMessage
			cyrirelMessage.getBody().setValue(msgStr);
		}
		return cyrirelMessage;				
	}
	
	/**
	 * Escucha la cola y activa un FlowController por cada mensaje recibido.
	 */
	@Override
	public synchronized void run() {
		QueueConnection qc = null;
		FlowController fc = null;

		try {
			// Contexto JNDI usado para buscar la cola y la fabrica de conexiones
			Context ictx = new InitialContext();
			Queue queue = (Queue) ictx.lookup(getQueueName());
			QueueConnectionFactory qcf = (QueueConnectionFactory) ictx.lookup(getConnectionFactoryName());
			// The queue and factory have already been looked up, so the JNDI context is not needed
			// after this point.
			ictx.close();
			qc = qcf.createQueueConnection(getUser(), getPassword());
			// With a transacted session the acknowledge mode argument is ignored; received
			// messages are only consumed when commit is called.
			QueueSession  qs = qc.createQueueSession(true, 0);
			QueueReceiver qrec = qs.createReceiver(queue);
			qc.start();
			setListening(true);
						
			// isListening is checked only between messages, and receive() blocks with no timeout,
			// so a stop request takes effect only after the next message arrives.
			while (isListening()) {
				Message msg = qrec.receive();
				logJMSMessage(msg);
				
				// Obtengo un FlowController para el mensaje recibido
				fc = getConfiguredController();
				
				if (fc != null) {
					// Convierto el mensaje recibido segun el tipo de payload
					TxtMessage txtMessage = convertToTxtMessage(msg);
					fc.getContext().put(getMessageContextKey(), txtMessage);
					fc.activate();
					// The session is transacted: the message leaves the queue only once a
					// controller has it; otherwise it is rolled back and redelivered.
					qs.commit();
					doLog(Level.FINE, " El FlowController ha sido activado");
					Thread.yield();
				} else {
					qs.rollback();
				}
			}
			qc.close();
			doLog(Level.FINE, "Se ha bajado el LISTENER, ya no se lanzaran mas Controllers");
		} catch (Exception ex) {
			doLog(Level.WARNING, "Se ha bajado el LISTENER debido a un error, ya no se lanzaran mas Controllers");
			try { if (qc != null) qc.close(); } catch (Exception closeEx) {}
			doLogException(ex, "run()");			
		}
	}
}
