// Stand-in for the platform's LogFactory: logs go to java.util.logging, info and debug below the default level,
// errors as their text without the stack.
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
				logger.warning(error.toString());
			}

			@Override
			public void error(String message) {
				logger.severe(message);
			}

			@Override
			public void error(Throwable error) {
				logger.severe(error.toString());
			}

			@Override
			public void error(String message, Throwable error) {
				logger.severe(message + ": " + error);
			}
		};
	}
}
