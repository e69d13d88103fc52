package ar.com.cyrirel.common.service.process.cleaner;

import org.jdom.Element;

/**
 * Clase base que cumple la funcion de proceso <i>Cleaner</i>.
 * Los procesos Cleaners son usados para limpiar el estado de los
 * contextos. Pueden cerrar los sockets, limpiar los
 * campos ByteMessage y String y
 * los mensajes TxtMessage serán limpiados, es decir sus bodys y 
 * headers quedaran vacios.
 */
public class Cleaner extends ar.com.cyrirel.common.service.process.Process
{
    /**
    * Configura el proceso con sus atributos basicos.
    */      
    @Override
    public void configure( Element cleanerElement ) throws Exception 
    {        
        // Catching and rethrowing changes nothing. Any configuration error from the base Process
        // reaches the caller unchanged.
        try 
        { 
            super.configure( cleanerElement );
        }
        catch( Exception ex )
        {
            throw ex;
        }
    }
}
