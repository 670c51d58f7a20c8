// Stand-in for the platform's AppInfo: an application's settings.
package kd.bos.entity;

public class AppInfo {

	public boolean isAllUserApp() {
		return true;
	}
}
