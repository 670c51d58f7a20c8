// Stand-in for the platform's FormConfigFactory: whether a user may open a form; every user may here.
package kd.bos.mvc;

import java.util.Map;

import kd.bos.form.FormShowParameter;

public class FormConfigFactory {

	public static void checkShowFormRightByUserID(FormShowParameter parameter, Map<String, Object> result,
			long userId) {
		result.put("cancel", false);
	}
}
