package kd.bos.entity.operate.webapi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Options of a create request. {@link #toMap()} gives the request data: the behaviour flags in a
 * nested map under "option", the rest at the top. A flag that was not set is left out, so the
 * operation's default holds.
 */
public class ApiCreateOption {

	private final Map<String, Object> requestData = new HashMap<>();
	private final Map<String, Object> option = new HashMap<>();

	protected void putRequestData(String key, Object value) {
		requestData.put(key, value);
	}

	protected void putOption(String key, Object value) {
		option.put(key, value);
	}

	/** Whether the business rules run on the converted fields (default true). */
	public void setFireBizRule(boolean fireBizRule) {
		putOption("fireBizRule", fireBizRule);
	}

	/** Whether the form plug-ins are told of changed fields (default false). */
	public void setFirePropChanged(boolean firePropChanged) {
		putOption("firePropChanged", firePropChanged);
	}

	/** Whether the after-import event runs (default true). */
	public void setFireAfterImportData(boolean fireAfterImportData) {
		putOption("fireAfterImportData", fireAfterImportData);
	}

	/** Whether the after-create event runs on a new bill (default true). */
	public void setFireAfterCreateNewData(boolean fireAfterCreateNewData) {
		putOption("fireAfterCreateNewData", fireAfterCreateNewData);
	}

	/** The application whose rights are checked. */
	public void setCheckRightAppId(String checkRightAppId) {
		putRequestData("checkRightAppId", checkRightAppId);
	}

	/** The only fields converted, in this order. */
	public void setUpdateFields(List<String> updateFields) {
		putRequestData("updateFields", updateFields);
	}

	/** A new map of the request data, with the flags under "option". */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<>(requestData);
		map.put("option", new HashMap<>(option));
		return map;
	}
}
