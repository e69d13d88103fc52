package ar.com.cyrirel.common.service.process.writer;

/**
 * Destino de un GenericSocketWriter: la clave del mensaje que lo elige y el host al que se escribe.
 */
public class Destination {

	private String name;
	private String ip;
	private String port;
	private int timeOut;
	private boolean closeAtEnd;
	private long closeDelay = 0;

	public String getName(){ return name; }
	public void setName( String name ){ this.name = name; }

	public String getIp(){ return ip; }
	public void setIp( String ip ){ this.ip = ip; }

	public String getPort(){ return port; }
	public void setPort( String port ){ this.port = port; }
	public int getPortAsInt(){ return Integer.parseInt( port.trim() ); }

	public int getTimeOut(){ return timeOut; }
	public void setTimeOut( int timeOut ){ this.timeOut = timeOut; }

	public boolean isCloseAtEnd(){ return closeAtEnd; }
	public void setCloseAtEnd( boolean closeAtEnd ){ this.closeAtEnd = closeAtEnd; }

	public long getCloseDelay(){ return closeDelay; }
}
