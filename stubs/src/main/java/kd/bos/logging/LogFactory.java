// Stand-in for the platform's LogFactory: logs go to java.util.logging, info and debug below the default level.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

	public static Log getLog(Class<?> type) {
		Logger logger = Logger.getLogger(type.getName());
		return new Log() {

			@Override
			public boolean isWriteLog() {
				return logger.isLoggable(Level.FINE);
			}

			@Override
			public void debug(String message) {
				logger.finer(message);
			}

			@Override
			public void info(String message) {
				logger.fine(message);
			}

			@Override
			public void warn(Throwable error) {
				logger.log(Level.WARNING, error.toString(), error);
			}

			@Override
			public void error(String message) {
				logger.severe(message);
			}

			@Override
			public void error(Throwable error) {
				error(error.toString(), error);
			}

			@Override
			public void error(String message, Throwable error) {
				logger.log(Level.SEVERE, message, error);
			}
		};
	}
}
