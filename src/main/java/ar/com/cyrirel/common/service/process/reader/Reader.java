/*
 * Base for readers, adding to Process the context key under which a reader stores the message it
 * reads; configure only delegates to Process and rethrows any failure.
 */
package ar.com.cyrirel.common.service.process.reader;

import org.jdom.Element;

public class Reader extends ar.com.cyrirel.common.service.process.Process {

    private String messageContextKey;

    protected String getMessageContextKey() {
        return this.messageContextKey;
    }
    
    protected void setMessageContextKey(String messageContextKey) {
        this.messageContextKey = messageContextKey;
    }
    
    public Reader() {
    }
    
    public void configure(Element readerElement) throws Exception {
        Element elem = null;
        
        try {
            super.configure(readerElement);
        }
        catch (Exception ex) {
            throw ex;
        }
    }
}
