// Stand-in for the platform's EncreptSessionUtils: adds the session to a URL; a plain pass-through here.
package kd.bos.session;

public class EncreptSessionUtils {

	public static String encryptSession(String url) {
		return url;
	}
}
