// Stand-in for the platform's log, written through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

	private final Logger logger;

	Log(String name) {
		this.logger = Logger.getLogger(name);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void info(String message, Throwable error) {
		logger.log(Level.INFO, message, error);
	}

	public void error(Throwable error) {
		logger.log(Level.SEVERE, String.valueOf(error), error);
	}
}
