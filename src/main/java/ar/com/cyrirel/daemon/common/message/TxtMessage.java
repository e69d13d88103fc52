package ar.com.cyrirel.daemon.common.message;

import ar.com.cyrirel.common.service.message.Message;
import ar.com.cyrirel.common.service.message.TxtMessageBody;
import ar.com.cyrirel.common.service.message.TxtMessageHeader;

import org.jdom.Element;

/**
 * Mensaje basado en texto plano
 * 
 * 
 * @see Message
 */

public class TxtMessage
    extends Message {
  /**
   * Header del mensaje
   */
  private TxtMessageHeader header;

  /**
   * Body del mensaje
   */
  private TxtMessageBody body;

  public TxtMessage() {
    super();
    setHeader(new TxtMessageHeader());
    setBody(new TxtMessageBody());
  }

  public TxtMessage(int aPoolSize) {
    super(aPoolSize);
    setHeader(new TxtMessageHeader());
    setBody(new TxtMessageBody());
  }
  
  /**
   * Builds the header and body from the "header" and "body" children. configure() then reads those
   * same children again.
   */
  public TxtMessage( Element messageElement ){
  	setHeader( new TxtMessageHeader( messageElement.getChild( "header" ) ) );
  	setBody( new TxtMessageBody( messageElement.getChild( "body" ) ) );
  	configure( messageElement );
  }
  
  /**
   * Unlike the Element constructor, this one does not call configure().
   */
  public TxtMessage ( String header, String body ){
  	setHeader( new TxtMessageHeader( header ) );
  	setBody( new TxtMessageBody( body ));
  }



  
  /**
   * @return el body
   */
  public TxtMessageBody getBody() {
    return this.body;
  }

  /**
   * @param data the body to set
   */
  public void setBody(TxtMessageBody data) {
    this.body = data;
  }

  /**
   * @return el header
   */
  public TxtMessageHeader getHeader() {
    return this.header;
  }

  /**
   * @param header el header para inicializar
   */
  public void setHeader(TxtMessageHeader header) {
    this.header = header;
  }
  
  @Override
  public void configure(Element messageElement) {
    super.configure(messageElement);
    getHeader().configure(messageElement.getChild("header"));
    getBody().configure(messageElement.getChild("body"));
  }
  
    /**
     * Construye el mensaje
     *
     * @return String Retorna un String concatenando el Header y el Body
     */
  public String getValue() {

    // The order is header then body, each part wrapped in its own start and stop chars. For
    // example, header "H" with "<" and ">", and body "B" with "[" and "]", gives "<H>[B]".
    String result = "";

    result += getHeader().getStartChars();
    result += getHeader().getValue();
    result += getHeader().getStopChars();
    result += getBody().getStartChars();
    result += getBody().getValue();
    result += getBody().getStopChars();

    return result;
  }
}
