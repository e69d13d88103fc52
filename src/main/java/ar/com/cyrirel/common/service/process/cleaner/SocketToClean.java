/*
 * Holds a context socket's cleaning options: whether to close it, after what delay, and whether to
 * remove its key.
 */
package ar.com.cyrirel.common.service.process.cleaner;

class SocketToClean extends ElementToClean
{
    /**
     * Milliseconds slept before closing; zero or negative closes immediately.
     */
    int delay;
    boolean close;

    SocketToClean( String aKey, boolean aClose, int aDelay, boolean aDelete )
    {
        super( aKey, aDelete );
        delay = aDelay;
        close = aClose;
    }
}
