// Stand-in for the platform's ImportLogger: the text of an import error.
package kd.bos.entity.plugin;

public class ImportLogger {

	public static String formatException(Throwable error) {
		return error.getMessage() != null ? error.getMessage() : error.toString();
	}
}
