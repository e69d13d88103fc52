/*
 * Fired by the timer in ExternalProcessKiller after waitTime; it launches pskill against
 * pskill.exe and does not wait for it to finish.
 */
package ar.com.cyrirel.common.service.process;

import java.util.TimerTask;

class ProcessKillerTask extends TimerTask {

	public void run() {
		try {
			final Runtime run = Runtime.getRuntime();

			run.exec("pskill pskill.exe");

			// Printed once the command starts, even if the kill fails.
			System.out.println("El proceso 'pskill' se ha eliminado antes de que finalice");
			
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
