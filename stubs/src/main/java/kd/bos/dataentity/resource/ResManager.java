// Stand-in for the platform's ResManager: keeps no translations, gives the default text with its arguments filled in.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String description, String resourceID, String systemType, Object... args) {
		return args == null || args.length == 0 ? description : String.format(description, args);
	}
}
