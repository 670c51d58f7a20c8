// Stand-in for the platform's Log: the logging calls the module makes.
package kd.bos.logging;

public interface Log {

	boolean isWriteLog();

	void debug(String message);

	void info(String message);

	void warn(Throwable error);

	void error(String message);

	void error(Throwable error);

	void error(String message, Throwable error);
}
