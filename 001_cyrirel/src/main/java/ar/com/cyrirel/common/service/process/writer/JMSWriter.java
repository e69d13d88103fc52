package ar.com.cyrirel.common.service.process.writer;

/**
 * Adds nothing of its own; all configuration and execution are inherited from Writer.
 */
public class JMSWriter extends Writer {

	
}
