// Stand-in for the platform's FormShowParameter: which form a page shows, how, and with which parameters.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;

/**
 * A new page id is a random UUID without dashes, and getRootPageId falls back to it when no root
 * is set. createFormShowParameter always builds a BillShowParameter. The status value is the enum
 * ordinal, and permission item and show title are stored but never read.
 */
public class FormShowParameter {

	private String formId;
	private String pageId = UUID.randomUUID().toString().replace("-", "");
	private String parentPageId;
	private String rootPageId;
	private String appId;
	private String caption;
	private String permissionItemId;
	private boolean showTitle = true;
	private OperationStatus status = OperationStatus.ADDNEW;
	private CloseCallBack closeCallBack;
	private final OpenStyle openStyle = new OpenStyle();
	private final Map<String, Object> customParams = new HashMap<>();

	/** A bill's show parameter for the "formId" of the map. */
	public static FormShowParameter createFormShowParameter(Map<String, Object> parameters) {
		FormShowParameter parameter = new BillShowParameter();
		parameter.setFormId((String) parameters.get("formId"));
		return parameter;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public FormConfig getFormConfig() {
		return FormMetadataCache.getFormConfig(formId);
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getParentPageId() {
		return parentPageId;
	}

	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}

	public String getRootPageId() {
		return rootPageId != null ? rootPageId : pageId;
	}

	public void setRootPageId(String rootPageId) {
		this.rootPageId = rootPageId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getCheckRightAppId() {
		return appId;
	}

	public String getServiceAppId() {
		return appId;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setPermissionItemId(String permissionItemId) {
		this.permissionItemId = permissionItemId;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public int getStatusValue() {
		return status.ordinal();
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	@SuppressWarnings("unchecked")
	public <T> T getCustomParam(String key) {
		return (T) customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}
}
