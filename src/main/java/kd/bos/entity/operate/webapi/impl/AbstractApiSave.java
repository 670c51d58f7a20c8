/*
 * Turns a web API request body into bill entities and runs a save-type operation on them,
 * reporting one merged result. execute checks the parameters, flags the model, fires the plugin
 * init-import event, lets subclasses fill primary keys, converts each source map through resolve
 * (subclass prepareDataEntity, then OperateDataConverter with before/after import events), and
 * then optionally calls the operation. State shared across these steps: a cached deep copy of the
 * source data, the singleBill flag, a per-index map of failures recorded before conversion, and
 * one converter whose base-data caches live for the whole request. Subclasses decide row matching,
 * whether an operation is called and how each bill's model is prepared.
 */
package kd.bos.entity.operate.webapi.impl;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.operate.webapi.EntyRowMatchStyle;
import kd.bos.form.operate.webapi.OperateDataConverter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 解析保存数据包，转换为DynamicObject，调用保存接口。
 */
abstract class AbstractApiSave extends AbstractApiOperate {

	private static final Log log = LogFactory.getLog(AbstractApiSave.class);
	protected static final String BOS_ENTITY_BUSINESS = "bos-entity-business";
	private static final String REQUEST_PARAM_DATA = "data";
	private static final String REQUEST_PARAM_DATAS = "datas";
	private static final String REQUEST_PARAM_UPDATEFIELDS = "updateFields";
	private static final String REQUEST_OPERATEOPTION = "optionvariables";
	private static final String OPTION_IMPORT_TYPE = "importtype";
	private static final String OPTION_FIRE_BIZRULE = "fireBizRule";
	private static final String OPTION_FIRE_PROPCHANGED = "firePropChanged";
	private static final String OPTION_FIRE_AFTERIMPORTDATA = "fireAfterImportData";

	/**
	 * Lazily built copy of the request's bill maps; a position in this list is the bill index used
	 * by failBills, plugin cancel messages and SingleBillConvertResult.setDIndex.
	 */
	protected List<Map<String, Object>> sourceDatas;
	/**
	 * Set to true only when the request carries a single "data" map; buildApiResult then returns
	 * the single-bill result shape instead of a list.
	 */
	protected boolean singleBill = false;
	/**
	 * Created on first use and then reused for every bill, so it stays bound to the model passed
	 * on that first call.
	 */
	private OperateDataConverter dataConverter;
	private List<String> needUpdateFields;
	/** 导入时的转换顺序 **/
	protected List<String> dataConvertOrder = new ArrayList<>();
	private HasPermDimObjResult hasPermOrgResult;
	/** 失败的单据 */
	private Map<Integer, OperationResult> failBills = new HashMap<>(1);

	/**
	 * A "data" map wins over "datas": when both are present the list is ignored. When neither
	 * fits, the field stays null and the next call reads the request again.
	 */
	protected List<Map<String, Object>> getSourceDatas() {

		if (sourceDatas != null) {
			return sourceDatas;
		}
		Object data = this.requestData.get(REQUEST_PARAM_DATA);
		Object datas = this.requestData.get(REQUEST_PARAM_DATAS);
		List<Map<String, Object>> list = null;
		if (data instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) data;
			list = new ArrayList<>(1);
			list.add(map);
			this.singleBill = true;
		} else if (datas instanceof List) {
			list = (List<Map<String, Object>>) datas;
		}
		if (list != null) {
			// 复制数据包，后续会进行数据转换，会修改原数据包的内容。
			String json = SerializationUtils.toJsonString(list);
			this.sourceDatas = (List<Map<String, Object>>) SerializationUtils.fromJsonString(json, List.class);
		}
		return this.sourceDatas;
	}

	/**
	 * Keeps the first occurrence of each non-blank key in request order, e.g. ["a", "", "b", "a"]
	 * becomes ["a", "b"]; an absent parameter gives an empty list, which makes resolve fall back
	 * to the full convert order.
	 */
	protected List<String> getNeedUpdateFields() {
		if (this.needUpdateFields == null) {
			Set<String> set = new HashSet<>();
			List<String> list = new ArrayList<>(4);
			List<String> updateFields = (List<String>) this.requestData.get(REQUEST_PARAM_UPDATEFIELDS);
			if (updateFields != null) {
				for (String key : updateFields) {
					if (StringUtils.isNotBlank(key) && set.add(key)) {
						list.add(key);
					}
				}
			}
			this.needUpdateFields = list;
		}
		return this.needUpdateFields;
	}

	/**
	 * Returns null when there is no option map or no "importtype" key; createOpOption passes that
	 * value on unchanged.
	 */
	protected String getImportType() {
		Map<String, Object> option = getOption();
		if (option != null) {
			return (String) option.get(OPTION_IMPORT_TYPE);
		}
		return null;
	}

	protected abstract EntyRowMatchStyle getEntyRowMatchStyle();

	/**
	 * Looked up once for the current user, the view's check-right app, formId and the operation's
	 * permission item, then cached for the converter.
	 */
	protected HasPermDimObjResult getHasPermOrgResult() {
		if (this.hasPermOrgResult == null) {
			String appId = getView().getFormShowParameter().getCheckRightAppId();
			String permItemId = getOpPermItemId();
			this.hasPermOrgResult = PermissionServiceHelper.getHasPermDimObjs(
					RequestContext.get().getCurrUserId(), appId, this.formId, permItemId);
		}
		return this.hasPermOrgResult;
	}

	protected boolean isFireBizRule() {
		Map<String, Object> option = getOption();
		boolean fireBizRule = false;
		if (option != null) {
			Object paramValue = option.get(OPTION_FIRE_BIZRULE);
			// With no option map this stays false; with a map, a missing key means true and any
			// other value is parsed, so "TRUE" gives true and "yes" gives false.
			fireBizRule = paramValue == null || Boolean.parseBoolean(paramValue.toString());
		}
		return fireBizRule;
	}

	protected boolean isFirePropChanged() {
		Map<String, Object> option = getOption();
		// False unless the option map has the key and its value parses as true.
		boolean firePropChanged = false;
		if (option != null) {
			Object paramValue = option.get(OPTION_FIRE_PROPCHANGED);
			if (paramValue != null) {
				firePropChanged = Boolean.parseBoolean(paramValue.toString());
			}
		}
		return firePropChanged;
	}

	protected boolean isFireAfterImportData() {
		Map<String, Object> option = getOption();
		boolean fireAfterImportData = true;
		if (option != null) {
			Object paramValue = option.get(OPTION_FIRE_AFTERIMPORTDATA);
			// Defaults to true, and a blank value also counts as true; only a present, non-"true"
			// value turns the after-import event off.
			fireAfterImportData = StringUtils.isBlank(paramValue) || Boolean.parseBoolean(paramValue.toString());
		}
		return fireAfterImportData;
	}

	protected Map<String, String> getOperateOption() {
		// May be null; createOpOption copies these pairs into the OperateOption before adding its
		// fixed variables.
		return (Map<String, String>) this.requestData.get(REQUEST_OPERATEOPTION);
	}

	protected OperateDataConverter getDataConverter(IBillModel model) {
		if (this.dataConverter == null) {
			// These caches are owned by the converter for the whole request, so base data resolved
			// for one bill is reused by later bills.
			Map<BasedataItem, Object> cacheBasePKs = new HashMap<>(8);
			Map<String, Map<Object, DynamicObject>> cacheBaseObjs = new HashMap<>(8);
			this.dataConverter = new OperateDataConverter(model, cacheBasePKs, cacheBaseObjs);
			this.dataConverter.setImportMode(false);
			this.dataConverter.setHasPermResult(getHasPermOrgResult());
		}
		return this.dataConverter;
	}

	protected OperationResult getFailBillResult(int billIndex) {
		// Null means the bill has no recorded failure and still needs conversion.
		return this.failBills.get(billIndex);
	}

	protected void addFailBillResult(int billIndex, OperationResult result) {
		// Null results are ignored; a second result for the same index replaces the first.
		if (result != null) {
			this.failBills.put(billIndex, result);
		}
	}

	protected void addFailBillResult(Map<Integer, OperationResult> failResults) {
		if (failResults != null) {
			this.failBills.putAll(failResults);
		}
	}

	/**
	 * 执行webapi
	 */
	@Override
	public ApiResult execute() {

		// Order matters: checkParams also builds sourceDatas and singleBill, and the init-import
		// event runs before fillPkIds and conversion so plugin edits and cancellations are already
		// in place. A ParseException becomes a failed result without HTTP status or error code,
		// other exceptions are logged and rethrown, and release runs on every path, early returns
		// included.
		try (EntityTraceSpan span = EntityTracer.create("ApiOperationService", "AbstractApiSave.execute")){
			// 数据参数检查
			ApiResult checkParamResult = this.checkParams();
			if (checkParamResult != null) {
				span.addLocaleTag("checkParams", (Object) checkParamResult.getMessage());
				return checkParamResult;
			}
			// 初始化Model
			IFormView view = getView();
			IBillModel model = (IBillModel) view.getModel();
			putModelContextVariable(model);

			// 调用插件，初始化导入参数，包含初始数据预处理
			ApiResult plugInitResult = fireInitImportData(model);
			if (plugInitResult != null) {
				return plugInitResult;
			}

			// 填充单据主键
			fillPkIds(model);

			// 解析传入的JSON格式数据包
			List<SingleBillConvertResult> convertResults = this.convertDatas(model);

			// 调用操作
			return this.doOperation(model, convertResults);
		} catch (ParseException exp) {
			// 解析异常记录为警告日志，并返回失败结果
			log.warn(exp);
			ApiResult result = new ApiResult();
			result.setSuccess(Boolean.FALSE);
			result.setMessage(exp.getMessage());
			return result;
		} catch (Exception ex) {
			// 其他异常记录为警告日志后继续抛出
			log.warn(ex);
			throw ex;
		} finally {
			this.release();
		}
	}

	protected ApiResult checkParams() {
		// 检查formId
		if (StringUtils.isBlank(this.formId)) {
			// Every parameter failure here is a 400 result with error code "api_param_validate",
			// and the first failing check wins.
			return this.buildFailResult("formId is null.", "api_param_validate");
		}

		// 检查是否单据
		try {
			MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
			// Metadata lookup errors raised as KDException are reported with their own message
			// instead of escaping.
			if (!(dt instanceof BillEntityType)) {
				return this.buildFailResult("Only bill type support.", "api_param_validate");
			}
		} catch (KDException exp) {
			return this.buildFailResult(exp.getMessage(), "api_param_validate");
		}

		// 获取请求参数
		if (this.requestData == null) {
			// 请求参数为空，错误提示
			return this.buildFailResult("requestData is null.", "api_param_validate");
		}
		// Calling getSourceDatas here fills the cache and singleBill before any later step reads
		// them.
		List<Map<String, Object>> sourceDatas = this.getSourceDatas();
		if (sourceDatas == null || sourceDatas.isEmpty()) {
			// data或datas为空，错误提示
			return this.buildFailResult("data is null.", "api_param_validate");
		}

		// 检查view和model
		if (getView() == null) {
			return this.buildFailResult("view is null.", "api_param_validate");
		}
		// Only an IBillModel passes, which the cast in execute relies on.
		if ((getView().getModel() instanceof IBillModel)) {
			return null;
		} else {
			return this.buildFailResult("Only bill model support.", "api_param_validate");
		}
	}

	protected ApiResult buildFailResult(String message, String errorCode) {
		ApiResult result = new ApiResult();
		result.setSuccess(false);
		result.setMessage(message);
		// Every failure built here carries HTTP 400; the error code is set only when non-null.
		result.setHttpStatus(400);
		if (errorCode != null) {
			result.setErrorCode(errorCode);
		}
		return result;
	}

	protected void putModelContextVariable(IBillModel model) {
		// 标识在WebApi中初始化DataModel
		model.putContextVariable("MODEL_INIT_BY_WEBAPI", Boolean.TRUE);
		// 处理业务规则、属性变更规则开关
		ModelEventProxy2 eventProxy2 = (ModelEventProxy2)model.getService(ModelEventProxy.class);
		eventProxy2.setFireBizRule(this.isFireBizRule());
		eventProxy2.setFirePropChanged(this.isFirePropChanged());
		eventProxy2.setRaiseRuleListener(new RaiseRulePlugin(getView()));
	}

	protected ApiResult fireInitImportData(IBillModel model) {
		ModelEventProxy eventProxy = model.getService(ModelEventProxy.class);
		if (eventProxy != null) {// WebApi支持导入的同时要支持预处理
			// The plugin receives the shared source copy and the dataConvertOrder list itself, so
			// it can preprocess data and fill the convert order in place.
			List<Map<String, Object>> sourceDatas = getSourceDatas();
			Map<String, Object> customOption = getOption();
			InitImportDataEventArgs args = new InitImportDataEventArgs(
					model, sourceDatas, customOption, this.dataConvertOrder);
			eventProxy.fireInitImportData(args);

			// 整理预处理插件取消的单据信息
			Map<Integer, Map<Integer, List<String>>> cancelMessages = args.getCancelMessageWithSourceDataIndex();
			// Cancel messages arrive per bill index, each a map of row index to texts; they are
			// stored as JSON so convertDatas can parse them back into a per-row map.
			if (!cancelMessages.isEmpty()) {
				for (Map.Entry<Integer, Map<Integer, List<String>>> entry : cancelMessages.entrySet()) {
					Integer billIndex = entry.getKey();
					Map<Integer, List<String>> msgs = entry.getValue();
					OperationResult opResult = new OperationResult();
					opResult.setSuccess(false);
					opResult.setMessage(SerializationUtils.toJsonString(msgs));
					this.addFailBillResult(billIndex.intValue(), opResult);
				}
			}
		}
		// Always null here; in execute a non-null value would end the request before conversion.
		return null;
	}

	/**
	 * No-op by default; a ParseException thrown by an override is turned into a failed result by
	 * execute.
	 */
	protected void fillPkIds(IBillModel model) throws ParseException {
		// 由子类按需实现
	}

	/**
	 * Builds exactly one result per source map, in source order, so positions line up with the
	 * request.
	 */
	protected List<SingleBillConvertResult> convertDatas(IBillModel model) {
		try(EntityTraceSpan span = EntityTracer.create("ApiOperationService", "AbstractApiSave.convertDatas")) {
			List<Map<String, Object>> sourceDatas = getSourceDatas();
			List<SingleBillConvertResult> convResults = new ArrayList<>(sourceDatas.size());

			PKFieldProp pkProp = (PKFieldProp) model.getDataEntityType().getPrimaryKey();

			for (int i = 0; i < sourceDatas.size(); i++) {
				SingleBillConvertResult billResult = new SingleBillConvertResult();
				billResult.setDIndex(i);
				convResults.add(billResult);

				Map<String, Object> sourceData = sourceDatas.get(i);
				// A failure recorded by the init-import plugin is used as is and resolve is not
				// called for that bill.
				OperationResult convResult = this.getFailBillResult(i);
				if (convResult == null) {
					convResult = resolve(model, sourceData);
				}
				if (convResult.isSuccess()) {
					// The bill is read from the shared model right after its own resolve, before
					// the next iteration prepares the model for the next entry.
					DynamicObject billObj = model.getDataEntity(true);
					billResult.setId(pkProp.getValueFast(billObj));
					billResult.setBillObj(billObj);
					// 设置转换成功
					billResult.setSuccess(true);
				} else {
					// 设置转换失败
					billResult.setSuccess(false);
					String msg = convResult.getMessage();
					// 消息为JSON格式时，解析出错汇总明细，放到convertResult
					if (msg != null && msg.startsWith("{") && msg.endsWith("}")) {
						try {
							// 解析结果错误信息
							billResult.setConvertResult(SerializationUtils.fromJsonString(msg, Map.class));
						} catch (Exception exp) {
							// 解析失败时直接使用原消息
							log.warn(exp);
							billResult.setMessage(msg);
						}
					} else {
						billResult.setMessage(msg);
					}
				}
			}
			return convResults;
		}
	}

	// region prepareDataEntity

	protected abstract OperationResult prepareDataEntity(IBillModel model, Map<String, Object> sourceData,
														 Supplier<OperationResult> resultSupplier);

	/**
	 * 转换为 DynamicObject对象（非保存状态）。
	 * 
	 * @return 转换结果
	 */
	protected OperationResult resolve(IBillModel model, Map<String, Object> sourceData) {
		// Two traced phases: the subclass prepares the model, then the converter fills it from the
		// source map. A KDBizException becomes a failed result with its message; any other
		// Throwable is rethrown when stack traces are shown and otherwise logged and replaced by a
		// localized generic message.
		OperationResult result = null;
		try {
			try (EntityTraceSpan span = EntityTracer.create("ApiOperationService", "AbstractApiSave.prepareDataEntity")){
				// The supplier argument is always null here; a null result counts as failure with
				// no message, and a failed result is returned without converting.
				result = this.prepareDataEntity(model, sourceData, null);
				span.addLocaleTag("result",result);
				if (result == null) {
					result = new OperationResult();
					result.setSuccess(Boolean.FALSE);
					return result;
				} else if (!result.isSuccess()) {
					return result;
				}
			}

			try (EntityTraceSpan span = EntityTracer.create("ApiOperationService", "AbstractApiSave.resolve")){

				List<String> needUpdateFields = this.getNeedUpdateFields();

				// 获取数据转换器，开始转换新单据
				OperateDataConverter converter = this.getDataConverter(model);
				// Defaults to 3 when the source map has no "rowNum"; a value that is present must
				// be an Integer for this cast.
				int entityRowNum = (Integer) sourceData.getOrDefault("rowNum", 3);
				converter.beginNewBill(entityRowNum);
				// A new set is passed, so changes inside the converter do not reach the cached
				// list.
				converter.setNeedUpdateFields(new HashSet<>(needUpdateFields));

				// 确定转换顺序
				// 1、使用更新字段做为转换顺序
				// 2、不存在更新字段时，使用全量字段转换顺序
				if (!needUpdateFields.isEmpty()) {
					converter.setDataConvertOrder(new ArrayList<>(needUpdateFields));
				} else {
					converter.setDataConvertOrder(this.dataConvertOrder);
				}

				// 转换期间忽略重新加载数据模型
				model.putContextVariable("IGNORE_RELOADDATAMODEL", Boolean.TRUE);
				// Per-row error messages gathered by the converter; plugin cancel messages are
				// merged into the same map, so both end up in one result.
				Map<Integer, List<String>> contextErrorMap = converter.getContextErrorInfo();
				boolean fireAfterImportData = this.isFireAfterImportData();
				Map<String, Object> option = this.getOption();

				// 调用插件，数据导入
				ModelEventProxy eventProxy = converter.getModelEventProxy();
				if (eventProxy != null) {
					BeforeImportDataEventArgs eventArgs = new BeforeImportDataEventArgs(
							model, sourceData, converter.getBasePKs(), option);
					eventProxy.fireBeforeImportData(eventArgs);
					converter.setCheckImportable(eventArgs.isCheckImportable());
					// The after-import event runs only when both the request option and the
					// before-import plugin allow it.
					fireAfterImportData = fireAfterImportData && eventArgs.isFireAfterImportData();
					// mergeCancelMessages adds a default message when the plugin gave none, so a
					// cancelled bill always yields a failed result.
					if (eventArgs.isCancel()) {
						// 合并插件取消的信息
						this.mergeCancelMessages(eventArgs.getCancelMessages(), contextErrorMap);
						return this.buildInitResult(contextErrorMap);
					}
				}

				converter.setEntyRowMatchStyle(this.getEntyRowMatchStyle());

				// 处理基础资料
				int respIndex = 0;
				// Order matters: base data is gathered first, its keys are resolved into the
				// shared cache, and only then are values written to the bill, which relies on
				// those keys.
				converter.filterBasedatas(sourceData, model.getDataEntity(), respIndex);

				// 合并基础资料的主键
				converter.cacheBasedataPKIds();

				// 数据转换
				converter.convertComplexProperty(sourceData, model.getDataEntity(), respIndex);

				// 导入后事件。如果捕获到数据转换异常，不执行该事件。
				boolean errorOccurred = sourceData.get("_ERROR_DATA_") != null;
				if (!errorOccurred && eventProxy != null && fireAfterImportData) {
					ImportDataEventArgs eventArgs = new ImportDataEventArgs(
							model, sourceData, converter.getBasePKs(), option);
					eventProxy.fireAfterImportData(eventArgs);
					if (eventArgs.isCancel()) {
						this.mergeCancelMessages(eventArgs.getCancelMessages(), contextErrorMap);
						return this.buildInitResult(contextErrorMap);
					}
				}

				// 清除无数据的行
				model.clearNoDataRow();
				model.removeContextVariable("IGNORE_RELOADDATAMODEL");

				// Success here only means contextErrorMap has no entries; otherwise the map is
				// serialized as the message.
				OperationResult initResult = buildInitResult(contextErrorMap);
				if (errorOccurred) {
					initResult.setSuccess(false);
				}
				// 记录追踪信息
				span.addLocaleTag("result",initResult);
				span.addLocaleTag("sourceData",sourceData);
				span.addLocaleTag("billObj",model.getDataEntity());

				return initResult;
			}
		} catch (KDBizException bizExp) {
			result = new OperationResult();
			result.setSuccess(Boolean.FALSE);
			result.setMessage(bizExp.getMessage());
		} catch (Throwable exp) {
			if (SystemParamServiceHelper.isShowStackTrace()) {
				throw exp;
			} else {
				log.warn(exp);
				result = new OperationResult();
				result.setSuccess(Boolean.FALSE);
				result.setMessage(ResManager.loadKDString("保存解析数据包失败，请查日志分析", "AbstractApiSave_01",
						BOS_ENTITY_BUSINESS));
			}
		}
		return result;
	}

	// endregion

	// region doOperation

	protected ApiResult doOperation(IBillModel model, List<SingleBillConvertResult> convResults) {
		// Without an operation the response is built from conversion results alone.
		if (this.isCallOperation()) {
			// 提交/保存
			OperationResult opResult = this.callOpeation(model, convResults);
			// 构造结果
			return this.buildApiResult(model, convResults, opResult);
		} else {
			// 构造结果
			return this.buildApiResult(model, convResults, null);
		}
	}

	protected abstract boolean isCallOperation();

	protected OperationResult callOpeation(IBillModel model, List<SingleBillConvertResult> convResults) {
		try (EntityTraceSpan span = EntityTracer.create("ApiOperationService", "AbstractApiSave.callOpeation")){
			// Only bills that converted successfully and have an object are sent; when none
			// remain, null is returned and buildApiResult treats it as having no operation result.
			List<DynamicObject> billObjs = new ArrayList<>();
			for (SingleBillConvertResult billConvertResult : convResults) {
				if (billConvertResult.isSuccess() && billConvertResult.getBillObj() != null) {
					billObjs.add(billConvertResult.getBillObj());
				}
			}
			if (billObjs.isEmpty()) {
				// 所有单据都转换失败，则不调用后续的保存操作。
				return null;
			}
			try {
				String opKey = this.getOpKey();
				OperateOption option = this.createOpOption();
				DynamicObject[] dataEntities = billObjs.toArray(new DynamicObject[billObjs.size()]);
				OperationServiceImpl operationService = new OperationServiceImpl();
				// All bills go through one local call as a single batch, so a single
				// OperationResult covers every bill.
				return operationService.localInvokeOperation(opKey, dataEntities, option);
			} catch (Throwable e) {
				// 调用失败时构造失败结果
				log.warn(e);
				OperationResult errResult = new OperationResult();
				errResult.setSuccess(Boolean.FALSE);
				// Example: a Throwable whose cause is a RuntimeException wrapping an SQLException
				// is reported with the SQLException's message; other cause chains keep the
				// original Throwable.
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					// 取出被运行期异常包装的数据库异常
					cause = cause.getCause();
					if (cause instanceof SQLException) {
						e = cause;
					}
				}
				// 非业务异常且非数据库异常时，仅在允许显示堆栈时返回异常堆栈
				if (e instanceof KDBizException || e instanceof SQLException || !SystemParamServiceHelper.isShowStackTrace()) {
					errResult.setMessage(e.getMessage());
				} else {
					if (SystemParamServiceHelper.isShowStackTrace()) {
						errResult.setMessage(ImportLogger.formatException(e));
					}
				}
				return errResult;
			}
		}
	}

	/**
	 * 获取操作编码。
	 */
	protected String getOpKey() {
		// The requested opKey is used only when entity metadata types it as "save"; a
		// RuntimeException during lookup falls through. Next comes the entity's configured save
		// operation, and last the literal "save".
		String entityNumber = getView().getModel().getDataEntityType().getName();
		String opKey = (String) this.requestData.get("opKey");
		if (StringUtils.isNotBlank(opKey)) {
			try {
				Map<String, Object> op = EntityMetadataCache.getDataEntityOperate(entityNumber, opKey);
				String type = (String) op.get("type");
				if (StringUtils.equals(type, "save")) {
					// 指定的操作类型为保存时，使用指定的操作
					return opKey;
				}
			} catch (RuntimeException e) {
				// opKey不存在，不做处理
			}
		}

		Operations operations = EntityMetadataCache.getDataEntityOperations(entityNumber);
		opKey = operations.getSave();
		if (StringUtils.isNotBlank(opKey)) {
			return opKey;
		}
		return "save";
	}

	protected OperateOption createOpOption() {
		OperateOption option = OperateOption.create();
		Map<String, String> optionVariables = this.getOperateOption();
		if (optionVariables != null) {
			// Caller variables go in first, so the fixed variables set below overwrite any caller
			// value under the same key.
			for (Map.Entry<String, String> entry : optionVariables.entrySet()) {
				option.setVariableValue(entry.getKey(), entry.getValue());
			}
		}
		option.setVariableValue(OPTION_IMPORT_TYPE, getImportType());
		option.setVariableValue("autogeneratebillno", String.valueOf(true));
		option.setVariableValue("currbizappid", getView().getFormShowParameter().getAppId());
		option.setVariableValue("ignorewarn", String.valueOf(true));
		option.setVariableValue("ignoreinteraction", String.valueOf(true));
		option.setVariableValue("webapitag_of_datasource", String.valueOf(true));
		return option;
	}

	/**
	 * 构造结果
	 */
	protected ApiResult buildApiResult(IDataModel model, List<SingleBillConvertResult> convResults, OperationResult saveResult) {
		// 合并转换结果与操作结果
		if (this.singleBill) {
			// 单张单据，操作成功时直接返回操作结果
			if (saveResult != null && saveResult.isSuccess()) {
				// In single-bill mode a successful operation returns its result directly, without
				// the conversion details.
				return ApiResult.success(saveResult);
			}
			ApiResult apiResult = new ApiResult();
			// Example: with an operation called and not successful this is false; with no
			// operation it takes the first bill's conversion success.
			apiResult.setSuccess(!this.isCallOperation() && !convResults.isEmpty() ? convResults.get(0).isSuccess() : false);
			if (saveResult != null) {
				// The first error or validation entry gives the message; otherwise the operation's
				// own message is used if not blank.
				if (!saveResult.getAllErrorOrValidateInfo().isEmpty()) {
					apiResult.setMessage(saveResult.getAllErrorOrValidateInfo().get(0).getMessage());
				} else if (StringUtils.isNotBlank(saveResult.getMessage())) {
					apiResult.setMessage(saveResult.getMessage());
				}
				apiResult.setData(saveResult);
			} else if (!convResults.isEmpty()) {
				apiResult.setMessage(this.getFirstConvertMessage(convResults));
				apiResult.setData(SingleBillConvertResult.toMap(convResults.get(0), !this.isCallOperation()));
			}
			return apiResult;
		} else {
			// 多张单据，按单据合并转换结果与操作结果
			ApiResult apiResult = new ApiResult();
			List<Map<String, Object>> billResults = new ArrayList<>();
			// No operation result means either no operation was requested or every bill failed
			// conversion; in the second case overall success is false.
			if (saveResult == null) {
				// 仅存在convertResult
				boolean convSuccess = true;
				for (SingleBillConvertResult item : convResults) {
					billResults.add(SingleBillConvertResult.toMap(item, !this.isCallOperation()));
					convSuccess = convSuccess && item.isSuccess();
				}
				apiResult.setSuccess(this.isCallOperation() ? Boolean.FALSE : convSuccess);
				String error = this.getFirstConvertMessage(convResults);
				apiResult.setMessage(convSuccess ? null : this.getFirstErrorMessage(error, convResults.size()));
				apiResult.setData(billResults);
			} else {
				// String forms of the ids of converted bills, used to route operation errors to
				// their bills.
				Set<String> pkIds = new HashSet<>(convResults.size());
				for (SingleBillConvertResult convertResult : convResults) {
					if (convertResult.isSuccess() && convertResult.getId() != null) {
						pkIds.add(convertResult.getId().toString());
					}
				}
				Set<String> successIds = new HashSet<>();
				Map<String, DynamicObject> fromDB = new HashMap<>();
				BillEntityType mainType = (BillEntityType) model.getDataEntityType();
				// Null when the bill type has no bill-number field, in which case no number is
				// loaded or reported.
				IDataEntityProperty numberProp = StringUtils.isBlank(mainType.getBillNo()) ? null : mainType.findProperty(mainType.getBillNo());
				MainOrgProp orgProp = mainType.getMainOrgProperty();
				if (saveResult.getSuccessPkIds() != null) {
					for (Object pk : saveResult.getSuccessPkIds()) {
						if (pk != null) {
							successIds.add(pk.toString());
						}
					}
					// Reloads only primary key, bill number and main org for saved bills, so each
					// result can report its number and org number.
					fromDB = this.loadSuccessObjs(saveResult.getSuccessPkIds(), mainType, numberProp, orgProp);
				}
				List<IOperateInfo> opFailInfos = new ArrayList<>();
				Map<String, List<IOperateInfo>> billErrors = new HashMap<>();
				this.splitErrorInfoByBill(pkIds, saveResult, opFailInfos, billErrors);
				// 按顺序输出结果
				for (SingleBillConvertResult item : convResults) {
					// Walks results in source order: a saved id is marked successful, a converted
					// but unsaved bill gets its own errors or the shared operation errors, and a
					// conversion failure is left as it was.
					if (this.isIdExist(item.getId(), successIds)) {
						// 成功
						item.setSuccess(true);
						DynamicObject obj = fromDB.get(item.getId().toString());
						if (obj != null) {
							if (numberProp != null) {
								item.setBillNumber((String) numberProp.getValue(obj));
							}
							if (orgProp != null) {
								DynamicObject org = (DynamicObject) orgProp.getValue(obj);
								if (org != null) {
									item.setOrgNumber(org.getString("number"));
								}
							}
						}
					} else if (item.isSuccess()) { // 转换成功但操作失败
						// 操作失败、保存失败
						item.setSuccess(false);
						if (this.isIdExist(item.getId(), billErrors.keySet())) {
							// 直接显示出错信息
							item.setData(billErrors.get(item.getId().toString()));
						} else {
							item.setData(opFailInfos);
						}
					}
					billResults.add(SingleBillConvertResult.toMap(item, false));
				}
				// 成功单据数不等于结果集，且批量保存返回的成功主键数也不等于结果集，判定操作失败
				if ((successIds.size() != billResults.size() && saveResult.getSuccessPkIds().size() != billResults.size())) {
					apiResult.setSuccess(false);
					List<String> errors = new ArrayList<>();
					billErrors.forEach((key, value) -> value.forEach(operateInfo -> {
						errors.add(operateInfo.getMessage());
					}));
					errors.addAll(this.getConvertErrors(convResults));
					String operationFailedMessage = ResManager.loadKDString("操作失败", "AbstractApiSave_02", AbstractApiSave.BOS_ENTITY_BUSINESS);
					// Falls back to the localized text "AbstractApiSave_02" when no bill or
					// conversion errors were collected.
					apiResult.setMessage(errors.isEmpty() ? operationFailedMessage : this.getFirstErrorMessage(errors.get(0), errors.size()));
				} else {
					apiResult.setSuccess(true);
				}
				apiResult.setData(billResults);
			}
			return apiResult;
		}
	}

	/**
	 * Flattens every result's row-to-messages map in order, skipping results without a map; an
	 * exception stops collection but keeps what was gathered. With no messages it returns the
	 * first result's message, and null for an empty list.
	 */
	private String getFirstConvertMessage(List<SingleBillConvertResult> convResults) {
		if (convResults.isEmpty()) {
			return null;
		}
		List<String> errors = new ArrayList<>();
		try {
			convResults.forEach(item -> {
				Map<Integer, Object> itemDetails = (HashMap) item.getConvertResult();
				if (itemDetails == null) {
					return;
				}
				itemDetails.forEach((key, value) -> {
					errors.addAll((List) value);
				});
			});
		} catch (Exception e) {

		}
		return !errors.isEmpty() ? errors.get(0) : convResults.get(0).getMessage();
	}

	/**
	 * Same flattening as getFirstConvertMessage, but results without a convertResult are skipped.
	 */
	private List<String> getConvertErrors(List<SingleBillConvertResult> convResults) {
		List<String> errors = new ArrayList<>();
		try {
			convResults.forEach(item -> {
				Object convertResult = item.getConvertResult();
				if (convertResult != null) {
					Map<Integer, Object> itemDetails = (HashMap) convertResult;
					itemDetails.forEach((key, value) -> {
						errors.addAll((List) value);
					});
				}
			});
		} catch (Exception e) {
		}
		return errors;
	}

	private String getFirstErrorMessage(String message, Integer count) {
		String firstErrorMessageTemplate = ResManager.loadKDString("{0}...等{1}处错误", "AbstractApiSave_03", AbstractApiSave.BOS_ENTITY_BUSINESS);
		// Example: message "x" with count 3 gives "x...等3处错误"; only a count of exactly 1 returns
		// the message unchanged.
		return count == 1 ? message : MessageFormat.format(firstErrorMessageTemplate, message, count);
	}

	private boolean isIdExist(Object id, Set<String> successIds) {
		// Null or blank ids never match; ids are compared by string form, so a Long 5 matches "5".
		return StringUtils.isBlank(id) ? false : successIds.contains(id.toString());
	}

	private void splitErrorInfoByBill(Set<String> pkIds, OperationResult saveResult, List<IOperateInfo> opFailInfos, Map<String, List<IOperateInfo>> billErrors) {
		// When nothing was saved and the result has a message, that message becomes a general,
		// non-bill error.
		if (saveResult.getSuccessPkIds() != null && saveResult.getSuccessPkIds().isEmpty()
				&& StringUtils.isNotBlank(saveResult.getMessage())) {
			OperateErrorInfo errInfo = new OperateErrorInfo("", ErrorLevel.Error, null);
			errInfo.setMessage(saveResult.getMessage());
			opFailInfos.add(errInfo);
		}
		List<IOperateInfo> errorInfos = saveResult.getAllErrorOrValidateInfo();
		for (IOperateInfo info : errorInfos) {
			Object pkValue = info.getPkValue();
			// Entries without a pk from the converted bills go to the shared list that is shown
			// for bills lacking their own errors.
			if (!this.isIdExist(pkValue, pkIds)) {
				// 非单据错误信息
				opFailInfos.add(info);
				continue;
			}
			if (!this.isIdExist(pkValue, billErrors.keySet())) {
				billErrors.put(pkValue.toString(), new ArrayList<>());
			}
			billErrors.get(pkValue.toString()).add(info);
		}
		// Guarantees a failed operation yields at least one general error, so a failed bill
		// without its own errors still shows a message.
		if (!saveResult.isSuccess() && opFailInfos.isEmpty()) {
			// 操作失败但没有非单据错误信息时，补充一条错误，避免失败却没有提示
			OperateErrorInfo errInfo = new OperateErrorInfo("", ErrorLevel.Error, null);
			errInfo.setMessage(ResManager.loadKDString("未知原因导致的保存失败！", "AbstractApiSave_04", AbstractApiSave.BOS_ENTITY_BUSINESS));
			opFailInfos.add(errInfo);
		}
	}

	/**
	 * Appends the plugin's texts per row key, so contextErrorMap must be mutable; an empty cancel
	 * map puts a default localized message at row 0, replacing any existing row-0 list.
	 */
	protected void mergeCancelMessages(Map<Integer, List<String>> cancelMessages, Map<Integer, List<String>> contextErrorMap) {
		if (!cancelMessages.isEmpty()) {
			for (Map.Entry<Integer, List<String>> entry : cancelMessages.entrySet()) {
				List<String> errlist = contextErrorMap.get(entry.getKey());
				if (errlist == null) {
					errlist = new ArrayList<>();
					contextErrorMap.put(entry.getKey(), errlist);
				}
				errlist.addAll(entry.getValue());
			}
		} else {
			contextErrorMap.put(0, Collections.singletonList(ResManager.loadKDString("插件取消引入本单", "AbstractApiSave_05", AbstractApiSave.BOS_ENTITY_BUSINESS)));
		}
	}

	/**
	 * A null or empty map gives success; otherwise the JSON message is what convertDatas later
	 * parses back into convertResult.
	 */
	protected OperationResult buildInitResult(Map<Integer, List<String>> contextErrorMap) {
		OperationResult initResult = new OperationResult();
		if (contextErrorMap != null && !contextErrorMap.isEmpty()) {
			initResult.setSuccess(Boolean.FALSE);
			initResult.setMessage(SerializationUtils.toJsonString(contextErrorMap));
		} else {
			initResult.setSuccess(Boolean.TRUE);
		}
		return initResult;
	}

	private Map<String, DynamicObject> loadSuccessObjs(List<Object> successIds, BillEntityType mainType, IDataEntityProperty numberProp, IDataEntityProperty orgProp) {
		List<String> selectedFields = new ArrayList<>();
		selectedFields.add(mainType.getPrimaryKey().getName());
		if (numberProp != null) {
			selectedFields.add(numberProp.getName());
		}
		if (orgProp != null) {
			selectedFields.add(orgProp.getName());
		}
		// Loading through a sub entity type limited to these fields reads only the primary key,
		// bill number and org.
		MainEntityType subType = mainType.getSubEntityType(selectedFields);
		DynamicObject[] objs = BusinessDataServiceHelper.load(successIds.toArray(), subType);
		Map<String, DynamicObject> map = new HashMap<>();
		if (objs != null) {
			for (DynamicObject obj : objs) {
				Object pkValue = subType.getPrimaryKey().getValueFast(obj);
				// Keyed by the primary key's string form to match the string ids used in
				// buildApiResult; a null array leaves the map empty.
				map.put(pkValue.toString(), obj);
			}
		}
		return map;
	}

	// endregion
}
