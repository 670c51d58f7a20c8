// Stand-in for the platform's MutexLockInfo: which lock a page asks for.
package kd.bos.mutex.impl;

public class MutexLockInfo {

	private final String objId;
	private final String entityKey;
	private final String operationKey;
	private final String groupId;

	/**
	 * This stub drops billNo, dataObjType and isStrict; the platform keeps them.
	 */
	public MutexLockInfo(String objId, String billNo, String dataObjType, String entityKey, String operationKey,
			boolean isStrict, String groupId) {
		this.objId = objId;
		this.entityKey = entityKey;
		this.operationKey = operationKey;
		this.groupId = groupId;
	}

	public String getObjId() {
		return objId;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public String getOperationKey() {
		return operationKey;
	}

	public String getGroupId() {
		return groupId;
	}
}
