// Stand-in for the platform's FormViewPluginProxy: hands a page's events to its plug-ins; none checks data rights here.
package kd.bos.form.plugin;

import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;

public class FormViewPluginProxy {

	public void fireBeforeCheckDataPermission(BeforeDoCheckDataPermissionArgs args) {
	}
}
