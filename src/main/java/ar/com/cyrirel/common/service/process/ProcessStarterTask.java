/*
 * Fired by the timer in ExternalProcessStarter after waitTime; it launches pskill against
 * psexec.exe and does not wait for it to finish.
 */
package ar.com.cyrirel.common.service.process;

import java.util.TimerTask;

class ProcessStarterTask extends TimerTask {

	public void run() {
		try {
			final Runtime run = Runtime.getRuntime();

			run.exec("pskill psexec.exe");

			// Printed once the command starts, even if the kill fails.
			System.out.println("El proceso 'psexec' se ha eliminado antes de que finalice");
			
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
