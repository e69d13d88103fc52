package ar.com.cyrirel.common.service.process.cleaner;

/**
 * Clase que describe los elementos a limpiar (remover del contexto, 
 * setear nulos, etc)
 */
class ElementToClean
{
    String key;
    /**
     * True removes the entry from the context. False keeps the entry and clears its value.
     */
    boolean delete;

    ElementToClean( String aKey, boolean aDelete )
    {
        key = aKey;
        delete = aDelete;
    }
}
