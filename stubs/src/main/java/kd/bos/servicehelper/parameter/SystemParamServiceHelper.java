// Stand-in for the platform's SystemParamServiceHelper: system and application parameters; none is set here.
package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

	/** Errors are thrown on, so that they show where they arise. */
	public static boolean isShowStackTrace() {
		return true;
	}

	public static Object loadAppParameterFromCache(AppParam appParam, String name) {
		return null;
	}
}
