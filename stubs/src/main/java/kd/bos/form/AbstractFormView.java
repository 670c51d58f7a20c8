// Stand-in for the platform's AbstractFormView: a page. It keeps its show parameter, model, services and
// controls, runs the operations invoked on it, and records what it shows so that the host can print it.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;

public class AbstractFormView implements IFormView {

	private static final Map<String, Class<? extends FormOperate>> OPERATION_TYPES = new HashMap<>();

	protected FormShowParameter formShowParameter;
	private IDataModel model;
	private final Map<Class<?>, Object> services = new HashMap<>();
	private final Map<String, Control> controls = new HashMap<>();
	private final List<String> shown = new ArrayList<>();
	private ConfirmCallBackListener waitingConfirm;
	private boolean closed;
	private AbstractFormView openChild;
	private final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private Object returnData;

	/** Host setup: the operation class that runs operations of a type. */
	public static void registerOperation(String opType, Class<? extends FormOperate> operationClass) {
		OPERATION_TYPES.put(opType, operationClass);
	}

	@Override
	public void initialize(FormShowParameter formShowParameter) {
		this.formShowParameter = formShowParameter;
		initiService();
		SessionManager.getCurrent().put(this);
	}

	protected void initiService() {
		if (getService(IPageCache.class) == null) {
			addService(IPageCache.class, new PageCache(getPageId()));
		}
		addService(RuleContainer.class, FormMetadataCache.createRuleContainer(formShowParameter.getFormId()));
		addService(FormViewPluginProxy.class, new FormViewPluginProxy());
		addService(IClientViewProxy.class, (IClientViewProxy) key -> null);
		model = createModel();
	}

	/** The page's model; a plain form has none. */
	protected IDataModel createModel() {
		return null;
	}

	public void addService(Class<?> serviceType, Object service) {
		services.put(serviceType, service);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getService(Class<T> serviceType) {
		return (T) services.get(serviceType);
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	@Override
	public String getPageId() {
		return formShowParameter.getPageId();
	}

	@Override
	public String getEntityId() {
		return formShowParameter.getFormId();
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	public IPageCache getPageCache() {
		return getService(IPageCache.class);
	}

	/** Host setup: a control of the page. */
	public void addControl(Control control) {
		controls.put(control.getKey(), control);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		return (T) controls.get(key);
	}

	@Override
	public Control getRootControl() {
		return FormMetadataCache.getRootControl(formShowParameter.getFormId());
	}

	@Override
	public IFormView getParentView() {
		return getViewNoPlugin(formShowParameter.getParentPageId());
	}

	@Override
	public IFormView getViewNoPlugin(String pageId) {
		return SessionManager.getCurrent().getView(pageId);
	}

	/** The selected rows an operation runs on; a page that is no list has none. */
	protected ListSelectedRowCollection getSelectedRowsForOperation() {
		return new ListSelectedRowCollection();
	}

	protected ListSelectedRow getFocusRowForOperation() {
		return null;
	}

	@Override
	public OperationResult invokeOperation(String operateKey) {
		return invokeOperation(operateKey, OperateOption.create());
	}

	/** Makes a fresh operation of the class registered for the operation's type and runs it. */
	@Override
	public OperationResult invokeOperation(String operateKey, OperateOption option) {
		Map<String, Object> opMeta = EntityMetadataCache.getDataEntityOperate(getEntityId(), operateKey);
		Class<? extends FormOperate> operationClass = opMeta == null ? null : OPERATION_TYPES.get(opMeta.get("type"));
		if (operationClass == null) {
			OperationResult result = new OperationResult();
			result.setSuccess(false);
			result.setMessage("operation " + operateKey + " is not available on " + getEntityId());
			return result;
		}
		try {
			FormOperate operation = operationClass.getDeclaredConstructor().newInstance();
			operation.setContext(this, getEntityId(), option, getSelectedRowsForOperation(),
					getFocusRowForOperation());
			operation.initialize(opMeta);
			return operation.execute();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Host: what the page has shown since last asked, oldest first. */
	public List<String> takeShown() {
		List<String> taken = new ArrayList<>(shown);
		shown.clear();
		return taken;
	}

	protected void show(String what) {
		shown.add(what);
	}

	/**
	 * Opens a child page of the form, with the custom parameters as they are after the trip to the client (JSON),
	 * and the controls and plug-ins of the form's metadata; it tells its close callback, if any, when it closes.
	 */
	@Override
	public void showForm(FormShowParameter parameter) {
		parameter.setParentPageId(getPageId());
		Map<String, Object> params = JSON.parseObject(JSON.toJSONString(parameter.getCustomParams()));
		parameter.getCustomParams().clear();
		parameter.getCustomParams().putAll(params);
		show("form " + parameter.getFormId() + (parameter.getCaption() == null ? "" : " " + parameter.getCaption())
				+ (parameter instanceof ListShowParameter ? " of " + ((ListShowParameter) parameter).getBillFormId()
						+ " where " + ((ListShowParameter) parameter).getListFilterParameter().getQFilters() : "")
				+ " " + parameter.getCustomParams());
		openChild = new AbstractFormView();
		openChild.initialize(parameter);
		openChild.bindForm(FormMetadataCache.getFormMeta(parameter.getFormId()));
	}

	/** Makes the controls and plug-ins of the form's metadata, and tells the plug-ins the page is bound. */
	private void bindForm(JSONObject form) {
		if (form == null) {
			return;
		}
		for (Object item : form.getJSONArray("controls")) {
			String key = ((JSONObject) item).getString("key");
			switch (((JSONObject) item).getString("type")) {
			case "progressbar":
				addControl(new ProgressBar(key));
				break;
			case "label":
				addControl(new Label(key));
				break;
			default:
				addControl(new Button(key));
			}
		}
		for (Object className : form.getJSONArray("plugins")) {
			AbstractFormPlugin plugin = (AbstractFormPlugin) TypesContainer.createInstance((String) className);
			plugin.setView(this);
			plugins.add(plugin);
		}
		plugins.forEach(plugin -> plugin.registerListener(new EventObject(this)));
		plugins.forEach(plugin -> plugin.afterBindData(new EventObject(this)));
	}

	/** Host: the last page this page opened, while it is open. */
	public AbstractFormView getOpenChild() {
		return openChild == null || openChild.closed ? null : openChild;
	}

	public void returnDataToParent(Object returnData) {
		this.returnData = returnData;
	}

	@Override
	public void showMessage(String message) {
		show("message: " + message);
	}

	@Override
	public void showErrMessage(String message, String detail) {
		show("error message: " + message + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")"));
	}

	@Override
	public void showTipNotification(String message) {
		show("tip: " + message);
	}

	@Override
	public void showErrorNotification(String message) {
		show("error: " + message);
	}

	@Override
	public void showSuccessNotification(String message) {
		show("success: " + message);
	}

	@Override
	public void showOperationResult(OperationResult result) {
		showOperationResult(result, "");
	}

	@Override
	public void showOperationResult(OperationResult result, String operateName) {
		StringBuilder text = new StringBuilder("result " + operateName + ": success=" + result.isSuccess());
		if (result.getMessage() != null) {
			text.append(", ").append(result.getMessage());
		}
		result.getAllErrorOrValidateInfo().forEach(info -> text.append("\n  ").append(info));
		show(text.toString());
	}

	@Override
	public void showFieldTips(List<FieldTip> fieldTips) {
		fieldTips.forEach(tip -> show("field tip " + tip.getFieldKey() + ": " + tip.getTip()));
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
		waitingConfirm = listener;
		show("confirm: " + message);
	}

	@Override
	public void showConfirm(String title, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
			ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
		waitingConfirm = listener;
		show("confirm: " + title + (detail == null ? "" : " " + detail));
	}

	/** Host: the confirm the page waits for, or null. */
	public ConfirmCallBackListener takeWaitingConfirm() {
		ConfirmCallBackListener listener = waitingConfirm;
		waitingConfirm = null;
		return listener;
	}

	@Override
	public void openUrl(String url) {
		show("url: " + url);
	}

	@Override
	public void updateView(String key) {
		// nothing is drawn here
	}

	@Override
	public void updateView(String key, int rowIndex) {
		// nothing is drawn here
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		for (String key : keys) {
			show((visible ? "shown " : "hidden ") + key);
		}
	}

	@Override
	public void cacheFormShowParameter() {
		// the page keeps its show parameter itself
	}

	@Override
	public void sendFormAction(IFormView view) {
		// nothing is drawn here
	}

	public void showOperationAllFieldLoc(OperationResult result) {
		// no field is pointed at here
	}

	/** The plug-ins are asked first; one may keep the page open. */
	@Override
	public void close() {
		BeforeClosedEvent beforeClosed = new BeforeClosedEvent(this);
		plugins.forEach(plugin -> plugin.beforeClosed(beforeClosed));
		if (beforeClosed.isCancel()) {
			return;
		}
		closed = true;
		SessionManager.getCurrent().remove(getPageId());
		show("closed");
		CloseCallBack callBack = formShowParameter.getCloseCallBack();
		IFormView parent = getParentView();
		if (callBack != null && parent != null) {
			ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
			event.setView(parent);
			Object listener = TypesContainer.createInstance(callBack.getClassName());
			try {
				listener.getClass().getMethod("closedCallBack", ClosedCallBackEvent.class).invoke(listener, event);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
