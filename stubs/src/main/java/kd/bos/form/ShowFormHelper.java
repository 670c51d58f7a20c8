// Stand-in for the platform's ShowFormHelper: builds the show parameters of lists.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

	public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp, int f7Style,
			boolean isShowApproved) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_list");
		parameter.setBillFormId(billFormId);
		return parameter;
	}

	public static String getBizAppId(FormShowParameter parameter) {
		return parameter.getAppId();
	}
}
