/*
 * Registers an experiment-run listener while holding Apptimize.lock. If configStore exists and
 * logIfSwitchedOff returns true, the task returns without registering. Otherwise it adds the
 * listener to the manager when one exists, and it always stores the listener in
 * Apptimize.onExperimentRunListener.
 */
package com.apptimize;

final class ExperimentListenerTask implements Runnable {
	final Apptimize.OnExperimentRunListener listener;
	private static final String message = decode("");
	ExperimentListenerTask(final Apptimize.OnExperimentRunListener listener) {
		this.listener = listener;
	}

	// Reverses the XOR obfuscation of the string literal
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
				case 0:
					key = 102;
					break;
				case 1:
					key = 85;
					break;
				case 2:
					key = 73;
					break;
				case 3:
					key = 81;
					break;
				default:
					key = 1;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}

	@Override
	public void run() {
		synchronized (Apptimize.lock) {
			if (Apptimize.configStore != null) {
				if (Apptimize.configStore.logIfSwitchedOff(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.tag, message)) {
					return;
				}
			}

			if (Apptimize.manager != null) {
				Apptimize.manager.addRunListener(this.listener);
			}

			// Stored even when manager is null, so the listener is recorded whether or not it was
			// added to a manager.
			Apptimize.onExperimentRunListener = this.listener;
		}		
	}
}
