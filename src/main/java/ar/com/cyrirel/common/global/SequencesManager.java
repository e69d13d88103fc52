package ar.com.cyrirel.common.global;

import ar.com.cyrirel.common.service.process.SequencedProcess;
import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Registro estatico de las secuencias de procesos por tipo de transaccion. Se configura una vez
 * desde el archivo de secuencias:
 * <pre>
 * &lt;sequences&gt;
 *   &lt;transaction type="A"&gt;
 *     &lt;process className="..." id="1" sequence="1" order="1"/&gt;
 *   &lt;/transaction&gt;
 * &lt;/sequences&gt;
 * </pre>
 * Los procesos de un tipo se entregan ordenados por (secuencia, orden), cada vez una copia.
 */
public class SequencesManager
{
    private static HashMap sequencesMap = null;

    public static synchronized boolean isConfigured()
    {
        return sequencesMap != null;
    }

    /**
     * Crea y configura cada proceso de cada tipo; falla si alguno no pudo configurarse.
     */
    public static synchronized boolean initialize( Element sequencesElement ) throws Exception
    {
        HashMap newMap = new HashMap();
        Iterator itTrx = sequencesElement.getChildren( "transaction" ).iterator();
        while ( itTrx.hasNext() )
        {
            Element trxElement = ( Element )itTrx.next();
            List processes = new ArrayList();
            Iterator itProc = trxElement.getChildren( "process" ).iterator();
            while ( itProc.hasNext() )
            {
                Element procElement = ( Element )itProc.next();
                SequencedProcess aProcess = ( SequencedProcess )Class.forName( JDOMUtilities.getAttribute( procElement, "className" ).trim() ).newInstance();
                aProcess.setSequenceFromString( JDOMUtilities.getAttribute( procElement, "sequence" ).trim() );
                aProcess.setOrderFromString( JDOMUtilities.getAttribute( procElement, "order" ).trim() );
                aProcess.configure( procElement );
                if ( !aProcess.isConfigured() )
                    return false;
                processes.add( aProcess );
            }
            Collections.sort( processes, new Comparator() {
                public int compare( Object o1, Object o2 )
                {
                    SequencedProcess p1 = ( SequencedProcess )o1;
                    SequencedProcess p2 = ( SequencedProcess )o2;
                    if ( p1.getSequence() != p2.getSequence() )
                        return p1.getSequence() - p2.getSequence();
                    return p1.getOrder() - p2.getOrder();
                }
            } );
            newMap.put( JDOMUtilities.getAttribute( trxElement, "type" ).trim(), processes );
        }
        sequencesMap = newMap;
        return true;
    }

    /**
     * Copia del primer proceso del tipo, o null si el tipo no tiene secuencia.
     */
    public static SequencedProcess getFirstProcess( String trxType )
    {
        return getProcessAt( trxType, 0 );
    }

    /**
     * Copia del proceso que sigue a <code>actual</code> en el tipo, o null despues del ultimo.
     */
    public static SequencedProcess getNextProcess( String trxType, SequencedProcess actual )
    {
        List processes = ( List )sequencesMap.get( trxType );
        for ( int i = 0; processes != null && i < processes.size(); i++ )
        {
            SequencedProcess p = ( SequencedProcess )processes.get( i );
            if ( p.getSequence() == actual.getSequence() && p.getOrder() == actual.getOrder() )
                return getProcessAt( trxType, i + 1 );
        }
        return null;
    }

    private static SequencedProcess getProcessAt( String trxType, int index )
    {
        List processes = ( List )sequencesMap.get( trxType );
        if ( processes == null || index >= processes.size() )
            return null;
        return ( SequencedProcess )( ( SequencedProcess )processes.get( index ) ).clone();
    }
}
