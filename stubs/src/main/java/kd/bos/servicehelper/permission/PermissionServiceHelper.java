// Stand-in for the platform's PermissionServiceHelper: a user's rights; the organisations are not limited here.
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermDimObjResult;

public class PermissionServiceHelper {

	public static HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNumber,
			String permissionItemId) {
		return null;
	}
}
