/*
 * Holds the outcome of converting one bill and turns it into a map for the API reply. The setters
 * fill fields one by one, and toMap then flattens them. Optional fields appear in the map only
 * when they are set.
 */
package kd.bos.entity.operate.webapi.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据转换结果
 */
class SingleBillConvertResult {

	/**
	 * Copied to the "dindex" key, which identifies the result in the reply.
	 */
	private int dIndex;
	private boolean success;
	private String message;
	private Object id;
	private String billNumber;
	private String orgNumber;
	private DynamicObject billObj;
	private Object convertResult;
	private Object data;
	

	/**
	 * @return the dIndex
	 */
	public int getDIndex() {
		return dIndex;
	}

	/**
	 * @param dIndex
	 *            the dIndex to set
	 */
	public void setDIndex(int dIndex) {
		this.dIndex = dIndex;
	}

	

	/**
	 * @return the id
	 */
	public Object getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(Object id) {
		this.id = id;
	}

	/**
	 * @return the success
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * @param success
	 *            the success to set
	 */
	public void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return the billNumber
	 */
	public String getBillNumber() {
		return billNumber;
	}

	/**
	 * @param billNumber
	 *            the billNumber to set
	 */
	public void setBillNumber(String billNumber) {
		this.billNumber = billNumber;
	}

	/**
	 * @return the orgNumber
	 */
	public String getOrgNumber() {
		return orgNumber;
	}

	/**
	 * @param orgNumber
	 *            the orgNumber to set
	 */
	public void setOrgNumber(String orgNumber) {
		this.orgNumber = orgNumber;
	}

	/**
	 * @return the data
	 */
	public Object getData() {
		return data;
	}

	/**
	 * @param data
	 *            the data to set
	 */
	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * @return the convertResult
	 */
	public Object getConvertResult() {
		return convertResult;
	}

	/**
	 * @param convertResult
	 *            the convertResult to set
	 */
	public void setConvertResult(Object convertResult) {
		this.convertResult = convertResult;
	}

	/**
	 * @return the billObj
	 */
	public DynamicObject getBillObj() {
		return billObj;
	}

	/**
	 * @param billObj
	 *            the billObj to set
	 */
	public void setBillObj(DynamicObject billObj) {
		this.billObj = billObj;
	}

	/**
	 * 将转换结果转化为Map结构
	 * 
	 * @param result
	 * @param outBillObj
	 * @return
	 */
	public static Map<String, Object> toMap(SingleBillConvertResult result, boolean outBillObj) {

		Map<String, Object> ret = new HashMap<>();
		ret.put("dindex", Integer.valueOf(result.getDIndex()));
		if (result.getId() != null) {
			ret.put("id", result.getId());
		}
		ret.put("success", Boolean.valueOf(result.isSuccess()));
		if (result.getMessage() != null) {
			ret.put("message", result.getMessage());
		}

		if (result.getBillNumber() != null) {
			// The bill number is written under "number", not "billNumber".
			ret.put("number", result.getBillNumber());
		}

		if (result.getOrgNumber() != null) {
			ret.put("orgnumber", result.getOrgNumber());
		}

		if (result.getData() != null) {
			ret.put("data", result.getData());
		}

		if (result.getConvertResult() != null) {
			ret.put("convertResult", result.getConvertResult());
		}

		if (outBillObj) {
			ret.put("bill", result.getBillObj());
		}

		return ret;
	}
}
