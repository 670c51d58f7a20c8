// Stand-in for the platform's BeforeDoCheckDataPermissionArgs: the rows whose data rights are about to be checked; a plug-in may refuse or skip.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoCheckDataPermissionArgs {

	private boolean cancel;
	private String cancelMessage;
	private boolean skipCheckDataPermission;
	private ListSelectedRowCollection listSelectedData;

	public BeforeDoCheckDataPermissionArgs(Object source) {
	}

	public boolean isCancel() {
		return cancel;
	}

	public String getCancelMessage() {
		return cancelMessage;
	}

	public boolean isSkipCheckDataPermission() {
		return skipCheckDataPermission;
	}

	public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
		this.listSelectedData = listSelectedData;
	}
}
