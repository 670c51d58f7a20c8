// Stand-in for the platform's MutexHelper: a page's data locks, through DataMutex. Intent locks are off.
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;

public class MutexHelper {

	public static String getMutexGroupId(String entityKey, String operationKey) {
		return "default";
	}

	public static boolean isOpenIntentLocks() {
		return false;
	}

	/** Takes the lock for the page; the page remembers it, so that release lets it go. */
	public static boolean require(IFormView view, MutexLockInfo lockInfo, StringBuilder errorMessage) {
		Map<String, Object> request = new HashMap<>();
		request.put("dataObjId", lockInfo.getObjId());
		request.put("groupId", lockInfo.getGroupId());
		request.put("entityKey", lockInfo.getEntityKey());
		List<Map<String, Object>> requests = new ArrayList<>();
		requests.add(request);
		if (!DataMutex.create().batchrequire(requests).get(lockInfo.getObjId())) {
			errorMessage.append("该对象被锁定，请稍后再试，或联系系统管理员。");
			return false;
		}
		view.getPageCache().put("MUTEX_ENTITY_KEY", lockInfo.getEntityKey());
		view.getPageCache().put("MUTEX_OPER_KEY", lockInfo.getOperationKey());
		view.getPageCache().put("MUTEX_OBJ_ID", lockInfo.getObjId());
		view.getPageCache().put("MUTEX_GROUP_ID", lockInfo.getGroupId());
		return true;
	}

	public static void release(IFormView view) {
		String objId = view.getPageCache().get("MUTEX_OBJ_ID");
		if (objId != null) {
			Map<String, Object> request = new HashMap<>();
			request.put("dataObjId", objId);
			request.put("groupId", view.getPageCache().get("MUTEX_GROUP_ID"));
			request.put("entityKey", view.getPageCache().get("MUTEX_ENTITY_KEY"));
			List<Map<String, Object>> requests = new ArrayList<>();
			requests.add(request);
			DataMutex.create().batchRelease(requests);
			view.getPageCache().remove("MUTEX_OBJ_ID");
		}
	}

	public static boolean checkIntent(IFormView view) {
		return true;
	}

	public static String requireIntent(IFormView view, String entityId, String pkId, StringBuilder errorMessage) {
		return null;
	}

	public static boolean releaseAndApplyIntent(IFormView view, StringBuilder errorMessage) {
		return true;
	}

	/**
	 * Whether every field among the controls is locked in the status. The fields here keep no lock setting, so they
	 * stay editable: only controls holding no field (a list page) answer true.
	 */
	public static boolean allFieldWithRequiredLock(IClientViewProxy clientViewProxy, List<Control> controls,
			BillOperationStatus status, MainEntityType entityType) {
		for (Control control : controls) {
			if (control instanceof FieldEdit || control instanceof Container
					&& !allFieldWithRequiredLock(clientViewProxy, ((Container) control).getItems(), status, entityType)) {
				return false;
			}
		}
		return true;
	}
}
