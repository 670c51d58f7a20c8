/*
 * Base for web API operations on one form: initialize stores the form id and the raw request map,
 * subclasses supply execute and the permission item, and release frees the controller of any view
 * that was created. The view is built lazily on the first getView call, from a show parameter that
 * carries the form id and an app id. The option sub-map is likewise read once and cached.
 * initialize must run first, since getOption, getCheckRightAppId and every view-based helper read
 * the stored form id and request data.
 */
package kd.bos.entity.operate.webapi.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.webapi.ApiOperate;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.form.IFormController;

abstract class AbstractApiOperate implements ApiOperate {

	/**
	 * 控制操作执行
	 */
	private static final String REQUEST_PARAM_OPTION = "option";

	/** 校验权限的应用ID */
	private static final String REQUEST_CHECK_RIGHT_APPID = "checkRightAppId";

	/**
	 * Span type used for every trace span in these API operations.
	 */
	protected static final String SPEN_TYPE_API = "ApiOperationService";

	protected String formId;

	/**
	 * Raw request body as given to initialize; holds the option and checkRightAppId entries among
	 * others.
	 */
	protected Map<String, Object> requestData;

	/**
	 * Cached option map, filled on the first getOption call.
	 */
	protected Map<String, Object> option;

	/**
	 * Created only by getView and freed in release; stays null if nothing ever asked for it.
	 */
	private IFormView view;

	@Override
	public void initialize(final String formId, final Map<String, Object> requestData) {
		// The span wraps the assignments so the form id and request data are recorded in the
		// trace.
		try (EntityTraceSpan span = EntityTracer.create(SPEN_TYPE_API, "AbstractApiOperate.initialize")) {
			span.addTag("formId", formId);
			span.addLocaleTag("requestData", requestData);
			this.formId = formId;
			this.requestData = requestData;
		}
	}

	/**
	 * 执行操作
	 * 
	 * @return api执行结果
	 */
	@Override
	public abstract ApiResult execute();

	@Override
	public void release() {
		try (EntityTraceSpan span = EntityTracer.create(SPEN_TYPE_API, "AbstractApiOperate.release")) {
			// Nothing to free when getView was never called.
			if (this.view != null) {
				IFormController controller = view.getService(IFormController.class);
				if (controller instanceof FormController) {
					((FormController) controller).release(null);
				}
			}
		}
	}

	/**
	 * 获取操作选项参数
	 */
	protected Map<String, Object> getOption() {
		if (option != null) {
			return option;
		}
		// A missing or non-map value yields an empty map, so callers can call get without a null
		// check; the empty map is cached too.
		Object optionValue = requestData.get(REQUEST_PARAM_OPTION);
		if (optionValue instanceof Map) {
			option = ((Map<String, Object>) optionValue);
		} else {
			option = new HashMap<>(0);
		}
		return option;
	}

	/**
	 * 获取表单View
	 */
	protected IFormView getView() {
		if (view == null) {
			FormShowParameter parameter = createShowParameter();
			view = new BillViewForWebApi2();
			view.initialize(parameter);
		}
		return view;
	}

	protected FormShowParameter createShowParameter() {
		Map<String, Object> mapParam = new HashMap<>();
		mapParam.put("formId", formId);
		FormShowParameter parameter = FormShowParameter.createFormShowParameter(mapParam);
		String appId = getCheckRightAppId();
		// The request's checkRightAppId wins; e.g. a blank request value and a form config whose
		// business app number is X gives X, and if both are blank no app id is set.
		if (StringUtils.isBlank(appId) && parameter.getFormConfig() != null) {
			appId = parameter.getFormConfig().getBizAppNumber();
		}
		if (StringUtils.isNotBlank(appId)) {
			parameter.setAppId(appId);
		}
		return parameter;
	}

	protected String getCheckRightAppId() {
		return (String) requestData.get(REQUEST_CHECK_RIGHT_APPID);
	}

	/**
	 * 获取操作权限项ID
	 */
	protected abstract String getOpPermItemId();

	/**
	 * 检查操作功能权限
	 */
	protected ApiResult checkFuncPermission() {
		// Null means allowed, either because there is no permission item or because the check
		// passed; a non-null result is a failure with HTTP status 401.
		FormShowParameter showParameter = getView().getFormShowParameter();
		String permItemId = getOpPermItemId();
		if (StringUtils.isBlank(permItemId)) {
			return null;
		}
		showParameter.setPermissionItemId(permItemId);
		Map<String, Object> result = new HashMap<>(4);
		// The check reports its outcome by writing cancel and cancelMessage into the result map.
		FormConfigFactory.checkShowFormRightByUserID(getView().getFormShowParameter(), result,
				RequestContext.get().getCurrUserId());
		// A missing cancel entry counts as allowed.
		if (result.get("cancel") != null && (boolean) result.get("cancel")) {
			ApiResult apiResult = new ApiResult();
			apiResult.setSuccess(false);
			apiResult.setMessage(result.get("cancelMessage").toString());
			apiResult.setHttpStatus(401);
			return apiResult;
		}
		return null;
	}

	/**
	 * 载入操作元数据
	 * 
	 * @param opType
	 *            操作类型
	 */
	protected List<Map<String, Object>> loadOperation(String opType) {
		IFormView view = getView();
		String entityNumber = view.getEntityId();
		// Keeps only the entity's operation entries whose type equals opType; the list is empty if
		// none match.
		List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityNumber);
		List<Map<String, Object>> opList = new ArrayList<>(1);
		for (Map<String, Object> op : ops) {
			String type = (String) op.get("type");
			if (StringUtils.equals(type, opType)) {
				opList.add(op);
			}
		}
		return opList;
	}

}
