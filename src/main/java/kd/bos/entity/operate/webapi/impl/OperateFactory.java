/*
 * Maps an operation type string to a new web API operation object. Each call returns a fresh
 * instance.
 */
package kd.bos.entity.operate.webapi.impl;

import kd.bos.entity.operate.webapi.ApiOperate;

/**
 * 操作api工厂
 *
 */
public final class OperateFactory {

	/**
	 * 创建并保存
	 */
	public static final String OP_CREATE_SAVE = "createAndSave";
	/**
	 * 创建
	 */
	public static final String OP_CREATE = "create";
	/**
	 * 更新并保存
	 */
	public static final String OP_MODIFY_SAVE = "modifyAndSave";
	/**
	 * 更新
	 */
	public static final String OP_MODIFY = "modify";

	private OperateFactory() {
	}

	/**
	 * @param opType
	 * @return
	 */
	public static ApiOperate create(String opType) {

		AbstractApiOperate operate = null;
		switch (opType) {
		case OP_CREATE:// 创建
			operate = new ApiCreate();
			break;
		case OP_CREATE_SAVE:// 创建并保存
			operate = new ApiCreateAndSave();
			break;
		case OP_MODIFY:// 更新
			operate = new ApiModify();
			break;
		case OP_MODIFY_SAVE:// 更新并保存
			operate = new ApiModifyAndSave();
			break;

		default:
			operate = null;
			break;
		}

		return operate;
	}
}
