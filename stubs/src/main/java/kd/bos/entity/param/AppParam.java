// Stand-in for the platform's AppParam: names an application's parameters for an organisation.
package kd.bos.entity.param;

public class AppParam {

	public AppParam(String appId, String viewType, long orgId, long actBookId) {
	}
}
