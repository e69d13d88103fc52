package ar.com.cyrirel.example;

import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.service.process.SequencedProcess;

import java.util.HashMap;

import org.jdom.Element;

/**
 * Ejemplo de proceso de una secuencia: agrega "-" y su id al body del mensaje "request" y termina
 * con el codigo del atributo 'endCode' (0 si no se define; 900 o mas detiene la secuencia).
 */
public class MarkStep extends SequencedProcess {

    private int endCode = 0;

    public void configure(Element processElement) throws Exception {
        super.configure(processElement);
        String code = processElement.getAttributeValue("endCode");
        if (code != null) {
            endCode = Integer.parseInt(code.trim());
        }
    }

    public int execute(HashMap aContext, boolean errorFree) throws Exception {
        TxtMessage message = (TxtMessage) aContext.get("request");
        message.getBody().setValue(message.getBody().getValue() + "-" + getProcessId());
        return endCode;
    }
}
