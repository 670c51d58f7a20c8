// Stand-in for the platform's DuplicateSubmitHelper: guards a page against a request sent twice; requests come one at a time here.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class DuplicateSubmitHelper {

	public static boolean check(IFormView view) {
		return true;
	}

	public static void clean(IFormView view) {
	}
}
