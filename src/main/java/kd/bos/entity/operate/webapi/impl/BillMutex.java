/*
 * Acquires and releases per-record "modify" mutex locks for one entity type, so a batch of bills
 * can be edited without clashing with other editors. The constructor fixes the entity name, the
 * operation key and the mutex group from the model. batchRequire sends one lock request per input
 * record that has an id and remembers the ids it got in mutexLocks. It returns a failure result,
 * keyed by input position, for each record it could not lock. batchRelease later frees exactly
 * those remembered ids, so it must follow batchRequire on the same instance.
 */
package kd.bos.entity.operate.webapi.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据操作互斥锁
 * 
 */
final class BillMutex {

	private final static String BOS_MSERVICE_OPERATION = "bos-mservice-operation";

	private final String entityNumber;
	private final String opKey;
	private final String mutexGroup;

	/**
	 * Ids whose lock was granted by the last batchRequire call; null until then, and emptied by a
	 * successful batchRelease.
	 */
	private List<String> mutexLocks;

	/**
	 * @param model
	 */
	public BillMutex(IDataModel model) {
		entityNumber = model.getDataEntityType().getName();
		// The operation key is always "modify" here, so the group id, the lock requests and the
		// releases all use this same key.
		opKey = "modify";
		mutexGroup = MutexHelper.getMutexGroupId(entityNumber, opKey);
	}

	/**
	 * Returns an empty map when every record with an id was locked or no record has an id. For
	 * input [{id:101},{no id},{id:103}], pkToIndex becomes {"101":0,"103":2}; if only 103 is
	 * refused, the result is {2: failed OperationResult}.
	 */
	public Map<Integer, OperationResult> batchRequire(List<Map<String, Object>> sourceDatas) {

		// 互斥锁申请参数
		Map<String, Integer> pkToIndex = new HashMap<>(sourceDatas.size());
		List<Map<String, Object>> mutexRequireList = new ArrayList<>(sourceDatas.size());
		for (int i = 0; i < sourceDatas.size(); i++) {
			Map<String, Object> sourceData = sourceDatas.get(i);
			Object pkId = sourceData.get("id");
			// Records whose id is blank are never locked and never reported. If two records share
			// an id, the later index overwrites the earlier one, so any failure is reported once,
			// at the later position.
			if (StringUtils.isNotBlank(pkId)) {
				String pkStr = String.valueOf(pkId);
				pkToIndex.put(pkStr, i);
				
				Map<String, Object> requireParam = new HashMap<String, Object>();
				requireParam.put("dataObjId", pkStr);
				requireParam.put("groupId", mutexGroup);
				requireParam.put("entityKey", entityNumber);
				requireParam.put("operationKey", opKey);
				requireParam.put("isStrict", Boolean.valueOf(true));
				mutexRequireList.add(requireParam);
			}
		}

		// Returning here skips the mutex service entirely; mutexLocks then keeps whatever it held
		// before.
		if (mutexRequireList.isEmpty()) {
			// 不存在需要申请mutex的数据
			return new HashMap<>(0);
		}
		
		EntityTracer.addLocaleTag("mutexRequireList", mutexRequireList);

		// 记录互斥，申请失败的数据
		Map<Integer, OperationResult> failBills = new HashMap<Integer, OperationResult>(mutexRequireList.size());
		// Replacing the list means only the locks from this call can later be released by
		// batchRelease.
		mutexLocks = new ArrayList<>(mutexRequireList.size());
		try (DataMutex dataMutex = DataMutex.create()) {
			try {

				Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
				EntityTracer.addLocaleTag("mutexResult", mutexResult);
				for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
					String objId = mutexItem.getKey();
					Boolean ret = mutexItem.getValue();
					if (ret.booleanValue()) {
						// 申请成功，将数据添加到成功数据中
						mutexLocks.add(objId);
					}
					else {
						// The holder's details are looked up only for refused ids. They are used
						// to name the user who holds the lock.
						Map<String, String> lockInfo = dataMutex.getLockInfo(objId, mutexGroup, entityNumber);
						StringBuilder sb = new StringBuilder();
						if (lockInfo != null) {
							// The holder id comes back as a string and is parsed to a Long.
							Long userid = Long.valueOf(lockInfo.get("userid"));
							// -1 表示访客用户
							if (userid.longValue() == -1L) {
								sb.append("guest");
							}
							else {
								DynamicObject userObj = BusinessDataServiceHelper
										.loadSingleFromCache(userid, "bos_user");
								// When the user cannot be loaded, the message starts with no name
								// and has only the fixed text.
								if (userObj != null) {
									sb.append(userObj.getString("name"));
								}
							}
							sb.append(
									ResManager.loadKDString("正在编辑该记录", "MutexValidator_0", BOS_MSERVICE_OPERATION, new Object[0]));
						}
						else {
							sb.append(ResManager.loadKDString("该对象被锁定，请稍后再试，或联系系统管理员。", "MutexValidator_2",
									BOS_MSERVICE_OPERATION, new Object[0]));
						}

						OperationResult dataMutexResult = new OperationResult();
						dataMutexResult.setSuccess(false);
						dataMutexResult.setMessage(sb.toString());

						// Ids that the service returns without a matching input are left out of
						// the result.
						Integer billIndex = pkToIndex.get(objId);
						if (billIndex != null) {
							failBills.put(billIndex, dataMutexResult);
						}
					}
				}
			}
			catch (KDException kdEx) {

				// A service error marks every record that had an id as failed, all with the same
				// message: the exception text, a comma and the retry hint.
				StringBuilder sb = new StringBuilder();
				sb.append(kdEx.getMessage()).append("，");
				sb.append(ResManager.loadKDString("请稍后再试，或联系系统管理员。", "MutexValidator_9",
						BOS_MSERVICE_OPERATION, new Object[0]));

				for (Map.Entry<String, Integer> entry : pkToIndex.entrySet()) {
					Integer billIndex = entry.getValue();

					OperationResult dataMutexResult = new OperationResult();
					dataMutexResult.setSuccess(false);
					dataMutexResult.setMessage(sb.toString());
					failBills.put(billIndex, dataMutexResult);
				}
			}
		}
		catch (IOException ioEx) {
			// Failures to create or close the DataMutex are turned into a KDException with code
			// MUTEX_REQUIRE_ERROR. That exception carries the IO message.
			ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR", String.format(ResManager
					.loadKDString("%s申请互斥锁出错;err:", "MutexValidator_3", BOS_MSERVICE_OPERATION, new Object[0]),
					ioEx.getMessage()));
			throw new KDException(ioEx, ec, new Object[0]);
		}

		return failBills;
	}

	/**
	 * Frees the locks recorded by the last batchRequire, using the same group, entity and
	 * operation key. Does nothing when none are held.
	 */
	public void batchRelease() {
		if ((mutexLocks == null) || mutexLocks.isEmpty()) {
			return;
		}

		List<Map<String, Object>> mutexRequireList = new ArrayList<>(mutexLocks.size());

		for (String pkStr : mutexLocks) {
			Map<String, Object> requireParam = new HashMap<>();
			requireParam.put("dataObjId", pkStr);
			requireParam.put("groupId", mutexGroup);
			requireParam.put("entityKey", entityNumber);
			requireParam.put("operationKey", opKey);
			mutexRequireList.add(requireParam);
		}
		
		

		// If the release throws, the exception propagates before the clear below, so mutexLocks
		// still holds the ids and a later call retries them.
		try (DataMutex dataMutex = DataMutex.create()) {
			dataMutex.batchRelease(mutexRequireList);
		}
		catch (IOException ioEx) {
			throw new KDException(ioEx,
					new ErrorCode("MUTEX_REQUIRE_ERROR",
							String.format(
									ResManager.loadKDString("释放数据对象互斥锁出错.", "MutexValidator_4", BOS_MSERVICE_OPERATION,
											new Object[0]),
									new Object[] { ioEx.getMessage() })),
					new Object[0]);
		}

		// 清除掉现在互斥信息
		mutexLocks.clear();
	}

}
