// Stand-in for the platform's AppMetadataCache: every application is open to every user.
package kd.bos.entity;

public class AppMetadataCache {

	public static AppInfo getAppInfo(String appId) {
		return new AppInfo();
	}
}
