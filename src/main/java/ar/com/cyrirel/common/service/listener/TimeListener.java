/*
 * Launches pooled FlowControllers on a timer rather than in response to incoming messages.
 * configure reads startTime, interval, maxDeviation and unit from the XML element and converts the
 * interval and deviation to milliseconds. run then sleeps until the start time and launches one
 * controller if a start time was set. When the interval is positive, it keeps launching one after
 * each random wait of interval plus or minus up to maxDeviation. Every launch goes through
 * runController, which borrows from the pool, configures the controller on first use and activates
 * it; run relies on the values configure stores.
 */
package ar.com.cyrirel.common.service.listener;

import ar.com.cyrirel.common.service.controller.FlowController;
import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.text.SimpleDateFormat;
import java.util.logging.Level;

import org.jdom.Element;

public class TimeListener extends Listener {
    
    /**
     * Epoch milliseconds of the first launch; -1 means no initial launch and 0 means launch at
     * once.
     */
    private long startTime = 0L;
    /**
     * Period between launches, in milliseconds after configure when a recognized unit is given; 0
     * disables repeated launches.
     */
    private long interval = 0L;
    /**
     * Half-width of the random jitter around the interval; configure keeps it at 0 or above and
     * below the interval.
     */
    private long maxDeviation = 0L;
    
    public long getInterval() {
        return this.interval;
    }
    
    public void setInterval(long interval) {
        this.interval = interval;
    }
    
    public long getMaxDeviation() {
        return this.maxDeviation;
    }
    
    public void setMaxDeviation(long maxDeviation) {
        this.maxDeviation = maxDeviation;
    }
    
    public long getStartTime() {
        return this.startTime;
    }
    
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    
    @Override
    public boolean configure(Element anElement) {
        try {
            boolean result = super.configure(anElement);
            if (result) {
                SimpleDateFormat df = new SimpleDateFormat();
                String startTime = null;
                String intervalStr = null;
                String deviation = null;
                String unit = null;
                // -1 (unset or unparsable) launches no first controller; 0 ("now") and any time
                // already past start it immediately.
                setStartTime(-1L);
                // startTime is parsed as day/month/year with a 24-hour clock, in the JVM's default
                // time zone.
                df.applyPattern("dd/MM/yyyy HH:mm:ss");
                startTime = JDOMUtilities.getAttribute(anElement, "startTime");
                if (startTime == null || "".equals(startTime.trim())) {
                    doLog(Level.WARNING, "No se ha fijado valor para el atributo 'startTime'. NO se lanzara el Controller inicial");
                } else if ("now".equalsIgnoreCase(startTime.trim())) {
                    setStartTime(0L);
                    doLog(Level.CONFIG, "Se lanzara un Controller al iniciar el servicio");
                } else
                    try {
                        // An unparsable value leaves startTime at -1, so no initial controller is
                        // launched.
                        setStartTime(df.parse(startTime.trim()).getTime());
                    } catch (Exception ex) {
                        doLog(Level.WARNING, "El formato del atributo 'startTime' es invalido. Se esperaba '" + df.toPattern() + "'. NO se lanzara el Controller inicial");
                    }
                intervalStr = JDOMUtilities.getAttribute(anElement, "interval");
                setInterval(0L);
                if (intervalStr == null || "".equals(intervalStr.trim())) {
                    doLog(Level.WARNING, "No se ha fijado valor para el atributo 'interval' - < DEFAULT: 0 >");
                } else
                    try {
                        // The value is still in the unit named by the unit attribute; it is
                        // converted to milliseconds further down.
                        setInterval(Long.parseLong(intervalStr));
                    } catch (NumberFormatException nfex) {
                        doLog(Level.WARNING, "El formato del atributo 'interval' es invalido. Se esperaba un entero - < DEFAULT: 0 >");
                    }
                deviation = JDOMUtilities.getAttribute(anElement, "maxDeviation");
                setMaxDeviation(0L);
                if (deviation == null || "".equals(deviation.trim())) {
                    doLog(Level.WARNING, "No se ha fijado valor para el atributo 'maxDeviation' - < DEFAULT: 0 >");
                } else
                    try {
                        setMaxDeviation(Long.parseLong(deviation));
                        // The check runs while both values are still in the configured unit; both
                        // are later scaled by the same factor, so 0 <= maxDeviation < interval
                        // still holds in milliseconds. With interval 0, any deviation, even 0, is
                        // reset and a warning is logged.
                        if (getMaxDeviation() < 0L || getInterval() <= getMaxDeviation()) {
                            setMaxDeviation(0L);
                            doLog(Level.WARNING, "El valor del atributo 'maxDeviation' es invalido. Se esperaba un entero positivo- < DEFAULT: 0 >");
                        }
                    } catch (NumberFormatException nfex) {
                        doLog(Level.WARNING, "El formato del atributo 'maxDeviation' es invalido. Se esperaba un entero positivo - < DEFAULT: 0 >");
                    }
                unit = JDOMUtilities.getAttribute(anElement, "unit");
                // Conversion happens only for a positive interval. An unknown or absent unit
                // leaves both values as given, so they are used directly as milliseconds. Example:
                // interval 10, maxDeviation 2 and unit "M" become 600000 and 120000.
                if (getInterval() > 0L) {
                    if ("segundo".equalsIgnoreCase(unit) || "S".equalsIgnoreCase(unit)) {
                        setInterval(getInterval() * 1000L);
                        setMaxDeviation(getMaxDeviation() * 1000L);
                        doLog(Level.CONFIG, "El TimeListener lanzara un Controller cada " + getInterval() + " SEGUNDOS a partir del inicio");
                    } else if ("minuto".equalsIgnoreCase(unit) || "M".equalsIgnoreCase(unit)) {
                        setInterval(getInterval() * 1000L * 60L);
                        setMaxDeviation(getMaxDeviation() * 1000L * 60L);
                        doLog(Level.CONFIG, "El TimeListener lanzara un Controller cada " + getInterval() + " MINUTOS a partir del inicio");
                    } else if ("hora".equalsIgnoreCase(unit) || "H".equalsIgnoreCase(unit)) {
                        setInterval(getInterval() * 1000L * 60L * 60L);
                        setMaxDeviation(getMaxDeviation() * 1000L * 60L * 60L);
                        doLog(Level.CONFIG, "El TimeListener lanzara un Controller cada " + getInterval() + " HORAS a partir del inicio");
                    } else if ("dia".equalsIgnoreCase(unit) || "D".equalsIgnoreCase(unit)) {
                        setInterval(getInterval() * 1000L * 60L * 60L * 24L);
                        setMaxDeviation(getMaxDeviation() * 1000L * 60L * 60L * 24L);
                        doLog(Level.CONFIG, "El TimeListener lanzara un Controller cada " + getInterval() + " DIAS a partir del inicio");
                    }
                } else
                    doLog(Level.CONFIG, "El TimeListener lanzara un unico Controller al momento del inicio");
            }
            return result;
        } catch (Exception ex) {
            doLogException(ex, "configure( Element anElement )");
            return false;
        }
    }
    
    /**
     * Borrows a controller; if it is unconfigured, the controller is named from the incremented
     * counter, configured, initialized and spun with yield until it is waiting, and only then
     * given the service context. A failed configure invalidates the controller and skips this
     * launch without throwing; exceptions from the pool or controller propagate to run and end the
     * schedule.
     */
    private void runController() throws Exception {
        FlowController aController = null;
        aController = this.getPool().borrowController();
        doLog(Level.FINER, "##### Se obtuvo un Controller del Pool");
        if (!aController.isConfigured()) {
            incrementControllerCount();
            aController.setControllerName(getServiceContext().get("serviceName") + "_" + this.getControllerCount());
            aController.setServiceName(getServiceName());
            if (!aController.configure(this.getControllerElement())) {
                this.getPool().invalidateObject(aController);
                doLog(Level.WARNING, "ERROR DE CONFIGURACION: La transaccion ha fallado. No se pudo configurar el FlowController");
                return;
            }
            aController.initialize();
            while (!aController.isWaiting())
                Thread.yield();
            aController.getContext().put("serviceContext", this.getServiceContext());
        }
        aController.activate();
        doLog(Level.FINE, " El FlowController ha sido activado");
        Thread.yield();
    }
    
    @Override
    public synchronized void run() {
        try {
            doLog(Level.FINE, "Se ha iniciado el TimeListener");
            long auxTime = System.currentTimeMillis();
            // A future start time is waited for; 0, or a time already past, launches at once.
            if (getStartTime() > auxTime)
                Thread.sleep(getStartTime() - auxTime);
            // first controller launch
            if (getStartTime() >= 0L)
                runController();
            System.out.println(getInterval());
            System.out.println(getMaxDeviation());
            long lowerLimit = 0L;
            long range = 0L;
            if (getInterval() > 0L) {
                setListening(true);
                // With interval 600000 and deviation 120000, lowerLimit is 480000 and range is
                // 240000, so each wait falls between 480000 and 720000 ms.
                lowerLimit = getInterval() - getMaxDeviation();
                range = getMaxDeviation() * 2L;
            } else {
                setListening(false);
            }
            System.out.println("lowerLimit = " + lowerLimit);
            System.out.println("range = " + range);
            // The flag is checked before each wait, so if it is cleared during a sleep, that wait
            // still ends in one more launch.
            for (int counter = 1; isListening(); counter++) {
                // Math.random is in [0,1), but rounding can reach range itself, so the wait spans
                // lowerLimit to lowerLimit + range inclusive.
                long waitTime = lowerLimit + Math.round(Math.random() * range);
                Thread.sleep(waitTime);
                runController();
            }
            doLog(Level.FINE, "Se ha bajado el LISTENER, ya no se lanzaran mas Controllers");
            
        } catch (Exception ex) {
            // Any exception, including an interrupt during a sleep, ends the schedule for good.
            doLog(Level.WARNING, "Se ha bajado el LISTENER debido a un error, ya no se lanzaran mas Controllers");
            doLogException(ex, "run()");
        }
    } // run()
} // End TimeListener
