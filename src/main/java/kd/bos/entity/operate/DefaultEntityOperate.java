/*
 * Runs a form or list operation on an entity from the client side and keeps the page in step with
 * the result. beforeInvokeOperation checks the request, may hand a large selection to a batch
 * form, and sets lock options. callEntityOperate then fills the shared operation option from the
 * page cache and workflow settings, and sends the selected ids either to the remote operation
 * service or to a local invocation. After a local success, syncDataFromDB and
 * updateOperationFields reload the changed fields and refresh the controls. afterOperationClose
 * shows messages, unique-field tips or a custom result form, and may close the page. The field
 * sets and the app flag are worked out once and then cached on the instance.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.cache.TableModelCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.FieldPos;
import kd.bos.entity.validate.GroupFieldsUniqueValidateResult;
import kd.bos.entity.validate.MsgReplaceHolder;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.entity.wf.WfSensitiveCloseCallBack;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.flex.FlexService;
import kd.bos.form.AbstractFormView;
import kd.bos.form.BinderMap;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.ControlTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.form.flex.FlexEditData;
import kd.bos.form.operate.DuplicateSubmitHelper;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.operate.interaction.InteractionHandler;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.svc.attach.IAttachmentFieldModelProxy;
import kd.bos.mservice.svc.attach.IAttachmentPanel;
import kd.bos.mservice.svc.attach.IAttachmentProp;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.param.ParameterReader;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.service.operation.validate.DataVersionChangeValidator;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.api.IWorkflowService;
import kd.sdk.annotation.SdkPublic;

/**
 * <h3> 默认的实体操作实现
 * Entity业务操作的默认实现类</h3>
 * <p>
 * 一般操作都继承自此类
 * </p>
 * 
 */
@SdkPublic
public class DefaultEntityOperate extends EntityOperate {

	/**
	 * Resource project name passed to every ResManager.loadKDString call in this class, so all
	 * localized messages are looked up in one bundle; it is protected so subclasses can use the
	 * same bundle.
	 */
	protected static final String BOS_ENTITY_BUSINESS = "bos-entity-business";
	/**
	 * Span type shared by the EntityTracer spans opened in this class, so their timings are
	 * grouped under one type.
	 */
	private static final String SPAN_TYPE_OPERATE = "operate";

	/**
	 * Property name looked up on the bill parameter object in getBatchSize; it is used only when
	 * the parameter type declares a property of this name.
	 */
	private static final String BILLPARAM_OPBATCHCOUNT = "opbatchcount";
	/**
	 * Set from the operation metadata in initialize; when it is null or blank, getShowSuccessMsg
	 * falls back to a generic message built from the operation name.
	 */
	private LocaleString successMsg;
	/**
	 * Each entry is a map whose "id" value names a control to refresh after the operation;
	 * initialize appends entries to this list and never clears it.
	 */
	private List<Map<String, Object>> refreshFields = new ArrayList<>();
	/**
	 * Lazy cache, null until the first getOperationFields call. Once built it is never reset, so
	 * later changes to refreshFields or the parameters do not reach it.
	 */
	private Set<String> opFields = null;
	/**
	 * Lazy cache of the operation fields grouped by the entity type that owns each field (header,
	 * entry or subentry); getOperationEntityFields builds it once.
	 */
	private Map<IDataEntityType, Set<String>> opEntityFields = null;
	/**
	 * Three-state cache: null means not yet worked out; isAllUserApp fills it on the first call.
	 */
	private Boolean allUserApp = null;

	private static Log logger = LogFactory.getLog(DefaultEntityOperate.class);


	/**
	 * Copies the refresh-field list and the success message out of the operation metadata. The
	 * cast assumes "refreshFields" holds a list of maps, and a missing key leaves the list as it
	 * was.
	 */
	@Override
	public void initialize(Map<String, Object> opMeta) {
		super.initialize(opMeta);
		Object refreshObj = opMeta.get("refreshFields");
		if (refreshObj != null) {
			List<Map<String, Object>> fields = (List<Map<String, Object>>) refreshObj;
			this.refreshFields.addAll(fields);
		}

		this.successMsg = LocaleFromOpMeta(opMeta, "successMsg");

	}


	/**
	 * 成功提示
	 * 
	 * @return
	 */
	public LocaleString getSuccessMsg() {
		return this.successMsg;
	}

	/**
	 * 获取操作后需要更新的控件
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getRefreshFields(){
		return this.refreshFields;
	}
	
	/**
	 * 获取需要处理的字段（包括操作结束后需要更新界面的字段和处理操作本身所涉及的字段）
	 */
	protected Set<String> getOperationFields() {
		// Returns the cached set on later calls, so the view and parameter lookups below run only
		// once per operation instance.
		if (opFields != null) {
			return opFields;
		}
		opFields = new HashSet<>();
		// Keeps only refresh ids that the current view has a control for. Entries that point at
		// controls missing from this layout are dropped.
		for (Map<String, Object> field : refreshFields) {
			if ((getView().getControl((String) field.get("id")) != null)) {
				opFields.add((String) field.get("id"));
			}
		}

		// 处理操作本身所涉及的更字段（主要是状态以及修改时间）
		String statusPropName = (String) getParameter().get("statusProp");
		String statusValue = (String) getParameter().get("value");
		if (StringUtils.isNotBlank(statusPropName)) {
			opFields.add(statusPropName);

			MainEntityType mainEntityType = getView().getModel().getDataEntityType();
			IDataEntityProperty prop = mainEntityType.findProperty(statusPropName);
			// Only a BillStatusProp carries status items; any other property type adds just its
			// own name.
			if (prop instanceof BillStatusProp) {
				BillStatusProp statusProp = (BillStatusProp) prop;
				if (StringUtils.isNotBlank(statusValue)) {
					BillStatusProp.StatusItemPro statusItem = statusProp.getStatusItem(statusValue);
					if (statusItem != null) {
						if (StringUtils.isNotBlank(statusItem.getOperationerKey())) {
							opFields.add(statusItem.getOperationerKey());
						}

						if (StringUtils.isNotBlank(statusItem.getOperationDateKey())) {
							opFields.add(statusItem.getOperationDateKey());
						}
					}
				}
			}

			// The modify-time field is added only inside the status branch, so an operation
			// without a statusProp does not reload it unless it is also a refresh field.
			if (mainEntityType.getModifyTimeProperty() != null) {
				opFields.add(mainEntityType.getModifyTimeProperty().getName());
			}
		}
		// The joined key list is built only when operation logging is on, so the string work is
		// skipped otherwise.
		if(this.getOperateLog().isWriteLog()) {

			getOperateLog().info(String.format("getOperationFields: %s", StringUtils.join(opFields.toArray(), ",")));

		}
		return opFields;
	}

	/**
	 * 获取需要处理的实体中的字段 (包括操作结束后需要更新界面的字段和处理操作本身所涉及的字段)
	 * 
	 * @return
	 */
	protected Map<IDataEntityType, Set<String>> getOperationEntityFields() {
		// The map is stored before the empty check below, so an empty result is cached as well and
		// later calls return at once.
		if (opEntityFields != null) {
			return opEntityFields;
		}
		opEntityFields = new HashMap<>();

		Set<String> refreshFldKeys = getOperationFields();
		if (refreshFldKeys.isEmpty()) {
			return opEntityFields;
		}

		// For a Save on a bill model, the fields are synced from the database on the first call.
		// beginInit/endInit keep this from firing change events, and the dirty flag is cleared so
		// the page is not marked as edited. Because the result is cached, this sync runs only
		// once.
		if (this instanceof Save && getView().getModel() instanceof IBillModel) {
			IBillModel model = (IBillModel) getView().getModel();
			model.getDataEntity().beginInit();
			model.syncDataFromDB(refreshFldKeys);
			model.getDataEntity().endInit();
			getView().getModel().setDataChanged(false);
		}

		MainEntityType mainType = getView().getModel().getDataEntityType();
		// Each key is resolved first as a property of the main type, and otherwise through the
		// property bound to a FieldEdit control of that key. Keys that resolve to neither are
		// dropped. The key is filed under its property's parent type. Example: a header status key
		// goes into the main type's set, and a quantity field of an entry goes into that entry
		// type's set.
		for (String key : refreshFldKeys) {

			IDataEntityProperty property = mainType.findProperty(key);
			if (property == null) {
				Control control = getView().getControl(key);
				if (!(control instanceof FieldEdit)) {
					continue;
				}

				property = ((FieldEdit) control).getProperty();
				if (property == null) {
					continue;
				}
			}

			if (!opEntityFields.containsKey(property.getParent())) {
				opEntityFields.put(property.getParent(), new HashSet<String>());
			}
			opEntityFields.get(property.getParent()).add(key);
		}

		return opEntityFields;
	}

	/**
	 * 返回要操作的实体数据标识列表
	 * <p>
	 * 使用列表中选中的 数据id
	 * </p>
	 * <p>
	 * IMPORTANT 此方法建议不要随意覆写。
	 * </p>
	 * 
	 * @return
	 */
	protected Set<Object> getOperateIds() {
		// A LinkedHashSet keeps the list selection order and drops duplicate primary keys. The set
		// is empty when nothing is selected, as on a bill form, and callers such as
		// callBillOperationService then fall back to the model's own key.
		Set<Object> ids = new LinkedHashSet<>();
		ListSelectedRowCollection listSelectedRowCollection = getListSelectedData();
		if (listSelectedRowCollection == null || listSelectedRowCollection.isEmpty()) {
			return ids;
		}

		for (ListSelectedRow listSelectedRowValue : listSelectedRowCollection) {
			ids.add(listSelectedRowValue.getPrimaryKeyValue());
		}
		return ids;
	}

	/**
	 * 是否需要校验页面的刷时间戳与数据库中的一致
	 * 
	 * @return
	 * @deprecated
	 */
	@Deprecated
	protected boolean isNeedCheckChanged() {
		// Always false and deprecated; data-version checks go through needCheckDBDataVersion and
		// checkDBDataVersion.
		return false;
	}

	/**
	 * Resolved once per instance. A blank app id, or an app that is not in the metadata cache,
	 * counts as false.
	 */
	protected Boolean isAllUserApp() {
		if (this.allUserApp == null) {
			String appId = getView().getFormShowParameter().getAppId();
			if (StringUtils.isBlank(appId)) {
				this.allUserApp = false;
			}
			else {
				AppInfo app = AppMetadataCache.getAppInfo(appId);
				if (app != null) {
					this.allUserApp = app.isAllUserApp();
				}
				else {
					this.allUserApp = Boolean.FALSE;
				}
			}
		}
		return this.allUserApp;
	}

	/**
	 * The order matters. The base checks come first, then the optional data-version check, then
	 * the batch split, and the lock options are set last, only when the operation will really run
	 * in this request. Returning false at any step stops the operation.
	 */
	@Override
	protected boolean beforeInvokeOperation(OperationResult result) {
		// 校验请求参数
		if (!super.beforeInvokeOperation(result)) {
			getOperateLog().info("DefaultEntityOperate.beforeInvokeOperation：super.beforeInvokeOperation return false");
			return false;
		}

		if (needCheckDBDataVersion() && !checkDBDataVersion()) {
			getOperateLog().info("DefaultEntityOperate.beforeInvokeOperation：super.beforeInvokeOperation return false");
			return false;
		}

		// Copies the page's app id into the option as "appnumber", so the service side gets it
		// with the rest of the option variables.
		getOption().setVariableValue("appnumber", getView().getFormShowParameter().getAppId());
		// 若当前操作需要分批，则打开一个分批执行动态表单
		boolean batchFinish = isBatchFinish();
		// "batchop_completed" is set once the batch form has finished. Checking it first keeps the
		// finished run from opening the batch form a second time. When a split is needed, the
		// batch form takes over and this request stops here.
		if (!batchFinish && needSplitBatch()) {
			getOperateLog().info("DefaultEntityOperate.beforeInvokeOperation: needSplitBatch");
			// 打开一个动态表单，分批在动态表单中执行
			OpBatchExecutePlugin.showOpBatchForm(this);

			return false;
		}

		// 自动清理丢失的锁，并设置锁的最长时间
		long maxLockTime = Long.getLong("mutex.maxsessiontimeout_s", 600L);
		getOption().setVariableValue("autoclearlostlock", "true");
		getOption().setVariableValue("maxlocktime_s", Long.toString(maxLockTime));
		getOperateLog().info("DefaultEntityOperate.beforeInvokeOperation：return true");

		return true;
	}

	@Override
	protected int checkRightInListForm(MainEntityType mainEntityType, OperationResult result) {

		if (!needSelectData()) {
			getOperateLog().info("DefaultEntityOperate.checkRightInListForm: needSelectData");
			// 不需要选中数据，只校验基础权限
			return super.checkRightInListForm(mainEntityType, result);
		}
		doPermission(result, getPermissionItemId(), 0L);
		if (!result.isSuccess()) {
			getOperateLog().info("DefaultEntityOperate.checkRightInListForm: no right, return");
			return 0;
		}

		doDataRuleCheckInList(result);
		if (!result.isSuccess()) {
			getOperateLog().info("DefaultEntityOperate.checkRightInListForm: no right, return");
			return 0;
		}

		getOption().removeVariable("ishasright");// 已经校验完了，不用再校验了
		// Passes the business app id of the show parameter to the service side, so the later
		// data-permission check runs in the same app context.
		getOption().setVariableValue("currbizappid", ShowFormHelper.getBizAppId(getView().getFormShowParameter()));
		// 数据权限在操作服务中校验
		getOperateLog().info("DefaultEntityOperate.checkRightInListForm: need check data right in operation mservice, pass");
		return 1;
	}

	/**
	 * 数据权限
	 * 
	 * @param result
	 */
	private void doDataRuleCheckInList(OperationResult result) {
		// Skipped when the old data rule is enabled or nothing is selected. Otherwise form plugins
		// receive the selected rows. If a plugin cancels, the result is marked failed and gets a
		// "permission" validation error that carries the plugin's cancel message. If a plugin asks
		// to skip the check, a flag is set in the option variables for the service side.
		if (hasEnableOldDataRule() || this.getListSelectedData().isEmpty()) { // 启用了老数据规则时不在此处校验
			return;
		}
		FormViewPluginProxy formViewPluginProxy = getView().getService(FormViewPluginProxy.class);
		BeforeDoCheckDataPermissionArgs checkArgs = new BeforeDoCheckDataPermissionArgs(this);
		checkArgs.setListSelectedData(this.getListSelectedData());
		formViewPluginProxy.fireBeforeCheckDataPermission(checkArgs);
		if (checkArgs.isCancel()) {
			ValidateResult validateResult = new ValidateResult();
			ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "001", "",
					checkArgs.getCancelMessage(), ErrorLevel.Error);
			validateResult.addErrorInfo(info);
			result.setSuccess(false);
			result.getValidateResult().addValidateError("permission", validateResult);
		}
		if (checkArgs.isSkipCheckDataPermission()) {
			getOption().getVariables().put("skipCheckDataPermission", "true");
		}
	}
	
	/**
	 * Reads the single cached setting record with key 1. When that record is missing, the method
	 * returns true, so the list data-rule check in doDataRuleCheckInList is skipped.
	 */
	private static boolean hasEnableOldDataRule() {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType("perm_olddataruleenable");
		Map<Object, DynamicObject> rets = BusinessDataReader.loadFromCache(new Object[] {1L}, type);
		DynamicObject dObj = rets.get(1L);
		if(dObj == null){
			return true;
		}
		return dObj.getBoolean("enable_olddatarule");
	}

	/**
	 * 调用服务器端实体操作
	 * 
	 * @return
	 */
	public OperationResult callEntityOperate() {
		// The steps run in this order: copy custom data-rule parameters into the option, return
		// the stored result of a finished batch run, add permission and workflow variables, run
		// the workflow dialog pre-check, invoke the operation remotely or locally, replace
		// placeholders in failed messages, and finally open the workflow sensitive-field page when
		// needed.
		getOperateLog().info("DefaultEntityOperate.callEntityOperate: begin");

		Map<String, String> customParams = new HashMap<>();
		// 从页面缓存中获取数据规则自定义参数
		Object customParamsFromJsonStr = getView().getPageCache().get("datarule_customparams");
		// The page cache holds the data-rule parameters as a JSON object. Each entry becomes an
		// option variable, so an entry with the same key as an existing variable overwrites it.
		if (StringUtils.isNotBlank(customParamsFromJsonStr)) {
			customParams = (Map<String, String>) SerializationUtils.fromJsonString(customParamsFromJsonStr.toString(),
					Map.class);
		}
		if (!customParams.isEmpty()) {
			for (Entry<String, String> entry : customParams.entrySet()) {
				getOption().setVariableValue(entry.getKey(), entry.getValue());
			}
		}

		// 1、若是执行分批完毕，则获取分批执行的汇总结果
		boolean batchFinish = isBatchFinish();
		// When batches have finished, the combined result was already stored as a serialized
		// string under "batchop_result", so it is rebuilt here and no service call is made.
		if (batchFinish) {// 分批执行完毕，则获取分批的执行结果
			getOperateLog().info("DefaultEntityOperate.callEntityOperate: batchFinish");
			String resultString = getOption().getVariableValue("batchop_result", "");
			return (OperationResult) DataEntitySerializer.deSerializerFromString(resultString,
					OrmUtils.getDataEntityType(OperationResult.class));
		}

		// Set only when a separate permission entity is configured, so the service side can check
		// rights against that entity instead of the operated one.
		if (StringUtils.isNotBlank(getPermissionEntityId())) {
			getOption().setVariableValue("permissionentityid", getPermissionEntityId());
		}

		// add modelTypeForWf for dynamic show wf form
		String modelTypeForWf = getView().getFormShowParameter().getFormConfig().getModelType();
		// The model type and the show scene are passed on so the workflow service can choose which
		// dialog to show.
		getOption().setVariableValue("modeltypeforwf", modelTypeForWf);

		// show scene for wf dialog
		String scene = getScene(getView());
		getOption().setVariableValue("showscene", scene);

		// preCheckWfDialog
		IWorkflowService workFlowService = ServiceFactory.getService(IWorkflowService.class);
		// Errors in the workflow pre-check are only logged, and the operation goes on as if no
		// dialog were needed.
		try {
			// A true answer means workflow assignment is still pending. A failed result flagged
			// with needWfAssignPersons is returned, and the operation service is not called.
			if (workFlowService.handleWfDialogStrategy(null, this, new HashMap<String, Object>())) {
				OperationResult result = new OperationResult();
				// 指派未完成，操作不继续
				result.setSuccess(false);
				result.setNeedWfAssignPersons(true);

				return result;
			}
		}
		catch (Exception e) {
			getOperateLog().info("preCheckWfDialog occurred exception: " + e.getMessage());
		}

		// 2、执行操作分布式服务
		OperationResult operationResult;

		// The log keeps at most three ids. With five ids it reads "a,b,c... total 5", with exactly
		// three it reads "a,b,c... total 3", and with fewer it lists them all.
		if (isRemoteInvoke()) {// op走mservice
			Object[] ids = getOperateIds().toArray();
			if(this.getOperateLog().isWriteLog()) {
				String info = String.format("DefaultEntityOperate.callEntityOperate: call OperationServiceHelper.executeOperate(%s, %s, [%s], option)",
						getOperateKey(), this.getEntityId(),
						ids.length < 3 ? StringUtils.join(ids, ",") : (ids[0] + "," + ids[1] + "," + ids[2] + "... total " + String.valueOf(ids.length)));
				getOperateLog().info(info);

			}
			/*****************************************/
			/** 进行远程服务调用 */
			/*****************************************/
			operationResult = remoteInvokeOperation(ids);
			getOperateLog().info("DefaultEntityOperate.callEntityOperate: OperationServiceHelper.executeOperate() return");
		}
		else {// op不走mservice
			getOperateLog().info("DefaultEntityOperate.callEntityOperate: call invokeBillOperation()");
			operationResult = invokeBillOperation();
		}

		// 3、处理操作的结果
		logger.info("DefaultEntityOperate.callEntityOperate operationResult:" + operationResult.isSuccess() + ";isNeedWfAssignPersons:"
				+ operationResult.isNeedWfAssignPersons());

		// Placeholders in the validation messages are swapped for control display names only when
		// the operation failed.
		if (operationResult != null && !operationResult.isSuccess()) {
			replaceValidateErrorMsg(operationResult);
		}

		// handle sensitive field strategy
		Map<String, String> wfOptionsMap = new HashMap<>();
		// The service may return workflow options as a JSON map under "WF_OPTIONS". If parsing
		// fails, the map stays empty and the sensitive-field page is not opened.
		if (null != operationResult.getCustomData() && !operationResult.getCustomData().isEmpty()
				&& null != operationResult.getCustomData().get("WF_OPTIONS")) {
			try {
				wfOptionsMap = (Map<String, String>) SerializationUtils
						.fromJsonString(operationResult.getCustomData().get("WF_OPTIONS"), Map.class);
			}
			catch (Exception e) {
				this.getOperateLog().debug("wfOptionsMap parse error, param is : " + operationResult.getCustomData().get("WF_OPTIONS"));
			}
		}

		// "WfSensitiveCallBackFlag" is true when the operation runs again after the
		// sensitive-field page has closed, so the page is not opened a second time. Otherwise the
		// page opens and a failed result flagged for workflow assignment is returned in place of
		// the service result.
		Object callBackFlag = getOption().getVariables().get("WfSensitiveCallBackFlag");
		Boolean isCallBack = Boolean.valueOf(callBackFlag == null ? "false" : callBackFlag.toString());
		if (!isCallBack && "true".equals(wfOptionsMap.get("openSensitiveFieldPage"))) {
			openSensitiveFieldPage(scene, wfOptionsMap);

			OperationResult result = new OperationResult();
			// 指派未完成，操作不继续
			result.setSuccess(false);
			result.setNeedWfAssignPersons(true);

			return result;

		}

		getOperateLog().info("DefaultEntityOperate.callEntityOperate: retrun");
		return operationResult;
	}

	/**
	 * Hook for the remote path; it sends the operation key, the entity id, the selected ids and
	 * the shared option.
	 */
	protected OperationResult remoteInvokeOperation(Object[] ids){
		return OperationServiceHelper.executeOperate(getOperateKey(), this.getEntityId(), ids, getOption());
	}

	/**
	 * Hook for the local path. Unlike the remote call, it names the entity by the model's data
	 * entity type name, not by getEntityId.
	 */
	protected OperationResult localInvokeOperation(Set<Object> ids){
		OperationServiceImpl operationService = new OperationServiceImpl();
		return operationService.localInvokeOperation(getOperateKey(), getView().getModel().getDataEntityType().getName(), ids.toArray(), getOption());
	}

	/**
	 * Saves the operation key and the option variables in the page cache so the close callback can
	 * start the operation again. The workflow options are merged into the live option variables
	 * first, which changes the option for the rest of this request. PC scenes get a modal page,
	 * and other scenes get a small centred mobile page.
	 */
	private void openSensitiveFieldPage(String scene, Map<String, String> wfOptionsMap) {
		String sensitiveFieldInfosStr = wfOptionsMap.get("sensitiveFieldInfos");

		IPageCache cache = getView().getService(IPageCache.class);
		cache.put("operateKey", getOperateKey());

		Map<String, String> optionVariables = getOption().getVariables();
		// With no option variables, nothing is merged and no "optionVariables" entry is written to
		// the page cache.
		if (optionVariables != null) {
			optionVariables.putAll(wfOptionsMap);
			cache.put("optionVariables", SerializationUtils.toJsonString(optionVariables));
		}

		// enum Close call back
		CloseCallBack closeCallback = new CloseCallBack(WfSensitiveCloseCallBack.class.getName(), "wfSensitiveCloseCallBack");

		if ("pc".equals(scene)) {
			FormShowParameter formShowParameter = new FormShowParameter();
			// 设置页面标识
			formShowParameter.setFormId("wf_sensitivfiledchange");
			// 打开模式
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

			formShowParameter.setCloseCallBack(closeCallback);

			formShowParameter.setCustomParam("sensitivefieldinfo", sensitiveFieldInfosStr);

			// 打开配置页面
			this.getView().showForm(formShowParameter);
		}
		else {
			MobileFormShowParameter mFormShowParameter = new MobileFormShowParameter();
			mFormShowParameter.setFormId("wf_sensitivfiledmobile");
			mFormShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			StyleCss sc = new StyleCss();
			sc.setHeight("180px");
			sc.setWidth("260px");
			mFormShowParameter.getOpenStyle().setInlineStyleCss(sc);
			Map<String, String> m = new HashMap<>(1);
			m.put("position", "center");
			mFormShowParameter.getOpenStyle().setCustParam(m);

			mFormShowParameter.setCloseCallBack(closeCallback);

			mFormShowParameter.setCustomParam("sensitivefieldinfo", sensitiveFieldInfosStr);

			// 打开配置页面
			this.getView().showForm(mFormShowParameter);
		}
	}

	/**
	 * 调用业务操作（服务器端）
	 * 
	 * @return
	 */
	protected OperationResult invokeBillOperation() {

		// Local-path hook called by callEntityOperate; subclasses can override it to wrap or
		// replace callBillOperationService.
		return callBillOperationService();
	}

	/**
	 * 调用业务操作
	 * 
	 * @return
	 */
	protected OperationResult callBillOperationService() {
		// Uses the list selection when there is one, and otherwise the model's own primary key. If
		// that key matches the pk comparator's empty value, the bill counts as unsaved: a tip is
		// shown and a failed result with showMessage off is returned, so no second message
		// appears. On any success, the fields are reloaded and the parent list is flagged.
		getOperateLog().info("DefaultEntityOperate.callBillOperationService: begin");
		Set<Object> ids = getOperateIds();
		if (ids.isEmpty()) {
			Object pkValue = getView().getModel().getDataEntity().getPkValue();
			PKFieldProp pkProp = (PKFieldProp) getView().getModel().getDataEntityType().getPrimaryKey();
			if (pkProp.getValueComparator().compareValue(pkValue)) {
				OperationResult errResult = new OperationResult();
				errResult.setSuccess(false);
				errResult.setShowMessage(false);
				this.getView().showTipNotification(ResManager.loadKDString("请先保存单据。", "DefaultEntityOperate_0", BOS_ENTITY_BUSINESS,
						new Object[] {}));
				return errResult;
			}
			ids.add(pkValue);
		}

		if(this.getOperateLog().isWriteLog()) {
			String info = String.format("DefaultEntityOperate.callBillOperationService: operationService.localInvokeOperation(%s, %s, [%s], option)",
					getOperateKey(), this.getEntityId(), StringUtils.join(ids.toArray(), ","));
			getOperateLog().info(info);
		}
		/*****************************************/
		/** 进行本地服务调用 */
		/*****************************************/
		OperationResult opResult = localInvokeOperation(ids);
		getOperateLog().info("DefaultEntityOperate.callBillOperationService: operationService.localInvokeOperation return");
		// Reload and list notice happen when at least one key succeeded, even if other keys in the
		// same call failed.
		if (opResult != null && !opResult.getSuccessPkIds().isEmpty()) {
			syncDataFromDB(opResult);
			notifyListViewChanged();
		}

		return opResult;
	}

	// 通知listview更新单据的最新状态
	protected void notifyListViewChanged() {
		// The parent page is found without firing plugins. Only a list parent gets
		// "listdatachanged" set in its page cache; a bill parent or no parent leaves nothing
		// changed.
		IFormView pView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
		if (pView instanceof IListView) {
			IPageCache pageCache = pView.getService(IPageCache.class);
			pageCache.put("listdatachanged", "1");
		}
	}

	/**
	 * 从数据库同步操作涉及的字段，并更新界面
	 */
	protected void syncDataFromDB(OperationResult opResult) {
		// Requires the model to be an IBillModel. When no operation fields are known, it returns
		// before both the reload and the view refresh. The reload runs inside beginInit/endInit so
		// it fires no change events, and the dirty flag is cleared so the page does not look
		// edited after its own operation.
		try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_OPERATE, "DefaultEntityOperate.syncDataFromDB")){
			getOperateLog().info("DefaultEntityOperate.syncDataFromDB: begin");
			Set<String> loadKeys = getOperationFields();
			if (loadKeys.isEmpty()) {
				return;
			}
			IBillModel model = (IBillModel) getView().getModel();
			model.beginInit();
			model.syncDataFromDB(loadKeys);
			model.endInit();
			getView().getModel().setDataChanged(false);
			getOperateLog().info("DefaultEntityOperate.syncDataFromDB: end");
			// Called after endInit, so the controls show the freshly loaded values.
			updateOperationFields(opResult);
		}
	}

	/**
	 * 根据实际操作中访问到的字段更新控件的值和分录行状态数据 3个功能调用updateView:header,entry(含子分录),附件
	 * 
	 * 更新表头、分录，附件
	 * 
	 * @param opResult
	 *            未使用
	 */
	protected void updateOperationFields(OperationResult opResult) {
		// Sorts the grouped operation fields into three kinds. A subentry type adds only its own
		// grid. An entry type adds its grid and every subentry under it, since subentry rows
		// follow the entry row. The main type refreshes each field control and then raises the
		// Initialized form rules again.
		getOperateLog().info("DefaultEntityOperate.updateOperationFields: begin");
		Map<IDataEntityType, Set<String>> updateFields = getOperationEntityFields();
		Set<String> entryKeys = new HashSet<>();
		Set<String> subEntryKeys = new HashSet<>();

		MainEntityType mainType = getView().getModel().getDataEntityType();
		// 选择需要更新的entry，subentry，字段控件
		for (Entry<IDataEntityType, Set<String>> entityItem : updateFields.entrySet()) {
			// Tested before EntryType and followed by continue, so a subentry type's key always
			// ends up in subEntryKeys alone.
			if (entityItem.getKey() instanceof SubEntryType) {
				subEntryKeys.add(entityItem.getKey().getName());
				continue;
			}

			if (entityItem.getKey() instanceof EntryType) {
				entryKeys.add(entityItem.getKey().getName());

				EntityType entity = (EntityType) entityItem.getKey();
				for (IDataEntityProperty property : entity.getProperties()) {
					if (property instanceof SubEntryProp) {
						subEntryKeys.add(property.getName());
					}
				}

				continue;
			}

			if (entityItem.getKey() instanceof MainEntityType) {
				for (String key : entityItem.getValue()) {
					if (getView().getControl(key) != null) {
						getView().updateView(key);
					}
				}
				// 主实体更新后，重新触发初始化规则
				@SuppressWarnings("unchecked")
				RuleContainer<FormRuleExecuteContext>  ruleContainer = (RuleContainer<FormRuleExecuteContext>) getView().getService(RuleContainer.class);
				List<RowDataEntity> list = new ArrayList<RowDataEntity>();
				list.add(new RowDataEntity(0, getView().getModel().getDataEntity()));
				// The whole header entity is passed as row 0, so the form rules run again on the
				// reloaded header values as if the form had just been initialized.
				RaiseEventSource s = new RaiseEventSource(RaiseEventType.Initialized, list, mainType);

				ruleContainer.raise(s, new FormRuleExecuteContext(getView()));
			}
		}

		// 处理分录
		for (String entryKey : entryKeys) {
			if (getView().getControl(entryKey) != null) {
				// The current row is saved before the grid is refreshed and set again afterwards,
				// so the selected row stays the same after the reload.
				int rowIndex = getView().getModel().getEntryCurrentRowIndex(entryKey);
				getView().updateView(entryKey);
				getView().getModel().setEntryCurrentRowIndex(entryKey, rowIndex);
			}
		}

		// 处理子分录
		for (String subEntryKey : subEntryKeys) {

			if (getView().getControl(subEntryKey) != null) {
				int rowIndex = getView().getModel().getEntryCurrentRowIndex(subEntryKey);
				getView().updateView(subEntryKey);
				getView().getModel().setEntryCurrentRowIndex(subEntryKey, rowIndex);
			}
		}
		
		//处理附件面板
		String formId = getView().getFormShowParameter().getFormId();
		List<Control> controls = FormMetadataCache.getRootControl(formId).getItems();  
		List<String> attachmentPanelKeys = new ArrayList<>();
		this.getAttachmentPanelKeys(controls, attachmentPanelKeys);
		for(String attachmentPanelKey:attachmentPanelKeys){
			getView().updateView(attachmentPanelKey);
		}
		
		//灵活域控件解锁
		List<String> flexEditKeys = new ArrayList<>();
		this.getFlexEdits(controls, flexEditKeys);
		// The same binding context is used to unlock every flex edit. The cast assumes each key
		// from the metadata tree resolves to a FlexEdit in the live view.
		BindingContext bindingContext = new BindingContext(null, -1);
		for(String flexEditKey: flexEditKeys){
			FlexEdit flexEdit = (FlexEdit) getView().getControl(flexEditKey);
			flexEdit.splitUnlock(bindingContext );
		}
		
		getOperateLog().info("DefaultEntityOperate.updateOperationFields: end");

	}
	
	/**
	 * Depth-first walk that collects attachment panel keys; any other container is searched into.
	 * The parameter is reassigned only inside the loop body and does not affect the iteration in
	 * progress.
	 */
	private void getAttachmentPanelKeys(List<Control> controls,List<String> panelKeys){
		for(Control control : controls){
			if(control instanceof IAttachmentPanel){
				panelKeys.add(control.getKey());
			}else if(control instanceof Container){
				controls = ((Container)control).getItems();
				getAttachmentPanelKeys(controls,panelKeys);
			}
		}	
	}
	
	/**
	 * Same depth-first walk as getAttachmentPanelKeys, but it collects FlexEdit control keys.
	 */
	private void getFlexEdits(List<Control> controls,List<String> flexEditKeys){
		for(Control control : controls){
			if(control instanceof FlexEdit){
				flexEditKeys.add(control.getKey());
			}else if(control instanceof Container){
				controls = ((Container)control).getItems();
				getFlexEdits(controls,flexEditKeys);
			}
		}	
	}
	

	/**
	 * 更新附件字段的值
	 */
	protected void updateAttachment() {
		// Goes through every field of the main type and its entries, and reloads each attachment
		// property inside one trace span.
		try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_OPERATE, "DefaultEntityOperate.updateAttachment")) {
			Map<String, IDataEntityProperty> propCollections = getView().getModel().getDataEntityType().getAllFields();
			for (Entry<String, IDataEntityProperty> propMap : propCollections.entrySet()) {
				if (!(propMap.getValue() instanceof IAttachmentProp)) {
					continue;
				}
				String attachmentKey = propMap.getValue().getName();
				updateAttachmentProp(attachmentKey);
			}
		}
	}

	/**
	 * A header attachment field is reloaded once and its controls refreshed. An entry attachment
	 * field is reloaded row by row, and its controls are refreshed with that row's index. Rows
	 * whose attachment collection is null or empty are skipped.
	 */
	private void updateAttachmentProp(String attachmentKey) {
		MainEntityType mainType = getView().getModel().getDataEntityType();
		IDataEntityProperty property = mainType.findProperty(attachmentKey);

		if (property.getParent() instanceof MainEntityType) {
			DynamicObjectCollection attEntryRows = (DynamicObjectCollection) getView().getModel()
					.getValue(attachmentKey);
			updateAttachmentRefData(attEntryRows);
			for (String attCtlKey : getAttCtlKeys(attachmentKey)) {
				getView().updateView(attCtlKey);
			}
		}
		else if (property.getParent() instanceof EntryType) {
			DynamicObjectCollection entryEntityCollection = getView().getModel()
					.getEntryEntity(property.getParent().getName());
			// Without an entry collection there are no rows to update, so the method returns
			// without refreshing any control.
			if (entryEntityCollection == null) {
				return;
			}
			for (int i = 0; i < entryEntityCollection.size(); i++) {
				DynamicObject entryrow = entryEntityCollection.get(i);
				@SuppressWarnings("unchecked")
				DynamicObjectCollection attEntryRows = entryrow.get(attachmentKey) == null ? null
						: (DynamicObjectCollection) entryrow.get(attachmentKey);
				if (attEntryRows == null || attEntryRows.size() == 0) {
					continue;
				}
				updateAttachmentRefData(attEntryRows);
				for (String attCtlKey : getAttCtlKeys(attachmentKey)) {
					getView().updateView(attCtlKey, i);
				}
			}

		}
	}

	/**
	 * Collects the non-zero "fbasedataid_id" values and loads the referenced records in one batch.
	 * Each row then gets its "fbasedataid" object replaced with the fresh record. A row whose id
	 * was not loaded keeps its old object. With no non-zero ids, no load is made.
	 */
	private void updateAttachmentRefData(DynamicObjectCollection attEntryRows) {
		List<Long> attPKIds = new ArrayList<>();
		for (DynamicObject attEntryRow : attEntryRows) {
			long attPKId = attEntryRow.getLong("fbasedataid_id");
			if (0 != attPKId) {
				attPKIds.add(attPKId);
			}
		}
		if (CollectionUtils.isEmpty(attPKIds)) {
			return;
		}
		DynamicProperty property = (DynamicProperty) attEntryRows.getDynamicObjectType().getProperty("fbasedataid");
		DynamicObjectType complexType = (DynamicObjectType) ((IComplexProperty) property).getComplexType();
		Map<Object, DynamicObject> loadedRefs = getView().getModel()
				.loadReferenceDataBatch(complexType, attPKIds.toArray());

		for (DynamicObject attEntryRow : attEntryRows) {
			Object attPKId = attEntryRow.get("fbasedataid_id");
			DynamicObject newAttRefObj = loadedRefs.get(attPKId);
			if (null == newAttRefObj) {
				continue;
			}
			attEntryRow.set("fbasedataid", newAttRefObj);
		}
	}

	/**
	 * 业务操作结束后，根据结果设计检查，必要时关闭本界面或调用其它操作
	 * 
	 * @param result
	 */
	protected void afterOperationClose(OperationResult result) {
		// A custom result form id takes over fully: the form opens modally with the message and
		// custom data, and the method returns, so the interaction handler, the messages and the
		// close step are all skipped.
		getOperateLog().info("DefaultEntityOperate.afterOperationClose: begin");
		// 指定了自定义结果页面时，打开该页面
		String formId = result.getCustShowFormId();
		String message = result.getMessage();
		if (StringUtils.isNotBlank(formId)) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId(formId);
			if (StringUtils.isNotBlank(message))
				formShowParameter.setCustomParam("message", message);
			formShowParameter.setCustomParam("customData", result.getCustomData());
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(formShowParameter);
			return;
		}
		// 交互确认事件回调
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("validationwarn", this);
		// Warnings that need confirmation are handled first; a user answer comes back through the
		// "validationwarn" callback id.
		InteractionHandler.doInteraction(getView(), result, getOption(), confirmCallBacks);

		// 操作成功且无错误信息和自定义消息时，显示成功提示；否则显示操作结果
		if (isShowMessage(result)) {
			// A plain success message needs three things: success, no errors or validation info,
			// and no result message. Otherwise the merged unique-field display is tried first, and
			// the general result dialog is shown only when that returns false.
			if (result.isSuccess() && result.getAllErrorOrValidateInfo().isEmpty() && StringUtils.isBlank(result.getMessage())) {
				showSuccessMessage();
			}
			else if (!uniqueValidatorResult(result)) {
				getView().showOperationResult(result, this.getOperateName().toString());
			}
		}

		// 关闭页面或调用afterOperation参数中指定的操作
		if (result.isSuccess()) {
			try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_OPERATE, this.getClass().getSimpleName() + ".invokeNextOperation")) {
				invokeNextOperation(result);
			}
		}
	}
	
	//重复单据唯一性校验特殊处理
	private boolean containsEntryType(List<String> fieldKeys,Set<String> entryTypeKeys,Set<String> otherTypeKeys) {
		Objects.requireNonNull(entryTypeKeys);
		Objects.requireNonNull(otherTypeKeys);
		Objects.requireNonNull(fieldKeys);
		boolean result = false;
		for(String key:fieldKeys) {
			if (otherTypeKeys.contains(key))
				continue;
			if (entryTypeKeys.contains(key)) {
				result = true;
				continue;
			}
			IDataEntityProperty prop = this.getView().getModel().getProperty(key);
			if (prop.getParent() instanceof EntryType || prop.getParent() instanceof SubEntryType) {
				result = true;
				entryTypeKeys.add(key);
			} else {
				otherTypeKeys.add(key);
			}
		}
		return result;
	}

	/**
	 * Reads the form's binder map from runtime metadata and gets the control keys bound to the
	 * attachment property, looked up in lower case. The property key itself is added to that list.
	 * Only FieldEdit controls whose field key equals the property, ignoring case, are kept.
	 */
	private List<String> getAttCtlKeys(String attPropKey) {
		MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
		String ctlStr = metadataService.loadFormRuntimeMeta(getView().getFormShowParameter().getFormId(),
				RuntimeMetaType.Control.getValue(), "_bindermap_");
		BinderMap binderMap = StringUtils.isBlank(ctlStr) ? null : (BinderMap) ControlTypes.fromJsonString(ctlStr);
		List<String> relatedKeys = new ArrayList<>();
		List<String> boundKeys = null;
		if (binderMap != null) {
			boundKeys = binderMap.getMap().get(attPropKey.toLowerCase());
		}
		// Without a binder map entry, the list starts empty, so only the property key itself is
		// checked.
		if (boundKeys == null) {
			boundKeys = new ArrayList<>(10);
		}
		boundKeys.add(attPropKey);
		for (String key : boundKeys) {
			Control ctl = getView().getControl(key);
			if ((ctl instanceof FieldEdit)
					&& StringUtils.equalsIgnoreCase(((FieldEdit) ctl).getFieldKey(), attPropKey)) {
				relatedKeys.add(key);
			}
		}
		return relatedKeys;
	}
	
	/**校验重复单据记录*/
	@SuppressWarnings("unchecked")
	private boolean uniqueValidatorResult(OperationResult result) {
		List<ValidateResult> resultErrors = result.getValidateResult().getValidateErrors();
		// 非移动端：对表头上的组合唯一性字段显示字段提示
		if (!(this.getView() instanceof IMobileView)) {
			Set<String> entryTypeKeys = new HashSet<>();
			Set<String> otherTypeKeys = new HashSet<>();
			Map<String,List<String>> map = new HashMap<>();
			for(ValidateResult res: resultErrors){
				// Only group-unique results flagged for display count. A group that holds any
				// entry or subentry field is skipped whole, because those tips would belong to a
				// grid row.
				if(!(res instanceof GroupFieldsUniqueValidateResult) || !((GroupFieldsUniqueValidateResult)res).isShowUniqueResult()){
					continue;
				}
				GroupFieldsUniqueValidateResult validateResult = (GroupFieldsUniqueValidateResult) res;
				List<String> fieldKeys = validateResult.getFieldKeys();
				if (containsEntryType(fieldKeys, entryTypeKeys, otherTypeKeys))
					continue;
				// Each field maps to all fields of every group it belongs to. Example: groups
				// [a,b] and [a,c] give a the list [a,b,a,c], which becomes [a,b,c] after distinct
				// below.
				fieldKeys.forEach(key->{
					map.putIfAbsent(key,new ArrayList<>());
					map.get(key).addAll(fieldKeys);
				});
			}
			// The property check runs again here and returns null for entry fields, which the
			// filter then drops. showFieldTips is called even when the list is empty.
			List<FieldTip> fieldTips = map.entrySet().stream().map(entry->{
				IDataEntityProperty prop = this.getView().getModel().getProperty(entry.getKey());
				if (prop.getParent() instanceof EntryType || prop.getParent() instanceof SubEntryType) {
					return null;
				} else {
					FieldTip fieldTip = new FieldTip();
					fieldTip.setFieldKey(entry.getKey());
					fieldTip.setLevel(FieldTip.FieldTipsLevel.Info);
					fieldTip.setSuccess(false);
					fieldTip.setTipsType(FieldTip.FieldTipsTypes.others);
					fieldTip.setTip(ResManager.loadKDString("数据已存在", "DefaultEntityOperate_6", BOS_ENTITY_BUSINESS, new Object[0]));
					DeleteRule deleteRule = new DeleteRule();
					deleteRule.setAction("isChange");
					deleteRule.setFields(entry.getValue().stream().distinct().collect(Collectors.toList()));
					fieldTip.setDeleteRule(deleteRule);
					return fieldTip;
				}
			}).filter(Objects::nonNull).collect(Collectors.toList());
			
			this.getView().showFieldTips(fieldTips);
		}
		
		// On a bill form with no selection the id count is 0, so the merge also covers the bill
		// being edited. A list operation on several rows is left to the general result dialog.
		if(this.getOperateIds().size() <=1 && resultErrors.size() >= 2){
			// 单条数据存在多个唯一性校验结果时，将组合字段与单个字段的重复信息合并为一条提示
			List<GroupFieldsUniqueValidateResult> uniqueResults = new ArrayList<>();
			List<GroupFieldsUniqueValidateResult> singleUniqueResults = new ArrayList<>();
			boolean hasErrorLevel = false;
			for(ValidateResult res:resultErrors){
				if(res instanceof GroupFieldsUniqueValidateResult){
					if (((GroupFieldsUniqueValidateResult) res).getFieldCaptions().size() > 1){
						uniqueResults.add((GroupFieldsUniqueValidateResult) res);
					} else {
						singleUniqueResults.add((GroupFieldsUniqueValidateResult) res);
					}
				}
				List<OperateErrorInfo> errorInfos = res.getAllErrorInfo();
				if(errorInfos != null){
					for(OperateErrorInfo info:errorInfos){
						if(info.getLevel() == ErrorLevel.FatalError){
							hasErrorLevel = true;
						}
					}
				}
			}
			// Merging needs at least two unique results, but not exactly one group plus one single
			// field; that mix is left to the general result display. Examples: two singles give
			// one line such as “A”、“B” already exist, and two groups give a counted list with one
			// clause per group.
			if (uniqueResults.size()+singleUniqueResults.size() >= 2 && (uniqueResults.size()!=1 || singleUniqueResults.size() != 1)) {
				StringBuilder validateMsg = new StringBuilder();
				if(uniqueResults.size()>1){
					// The format gets the group count and an opening bracket; the last group below
					// closes the bracket and asks for one change per group.
					String msg = String.format(ResManager.loadKDString("%1$s组字段已存在%2$s", "DefaultEntityOperate_1", BOS_ENTITY_BUSINESS, new Object[]{}), uniqueResults.size(), "（");
					validateMsg.append(msg);
					int i=0;
					while(i<uniqueResults.size()) {
						if(i!=uniqueResults.size()-1) {
							validateMsg.append(uniqueResults.get(i).getFieldCaptions().stream().map(name -> "“" + name + "”").collect(Collectors.joining("、"))).append(ResManager.loadKDString("为一组；","DefaultEntityOperate_2",BOS_ENTITY_BUSINESS,new Object[]{}));
						}else{
							validateMsg.append(uniqueResults.get(i).getFieldCaptions().stream().map(name -> "“" + name + "”").collect(Collectors.joining("、"))).append(ResManager.loadKDString("为一组），请每组至少修改一项。","DefaultEntityOperate_3",BOS_ENTITY_BUSINESS,new Object[]{}));
						}
						i++;
					}
				}else if(uniqueResults.size() == 1){
					// 只有一个组合唯一结果时，使用其原始提示（去掉冒号前的前缀）
					String message = uniqueResults.get(0).getAllErrorInfo().get(0).getMessage();
					// Removes everything up to and including the first colon, so only the part
					// after it is kept.
					if(message.contains(":")){
						message = message.substring(message.indexOf(':')+1);
					}
					validateMsg = new StringBuilder(message);
				}
				StringBuilder singleValidateMsg = new StringBuilder();
				if(singleUniqueResults.size()>1){
					int i=0;
					while(i<singleUniqueResults.size()) {
						if(i!=singleUniqueResults.size()-1) {
							singleValidateMsg.append('“').append(singleUniqueResults.get(i).getFieldCaptions().get(0)).append('”').append('、');
						}else{
							singleValidateMsg.append('“').append(singleUniqueResults.get(i).getFieldCaptions().get(0)).append('”');
						}
						i++;
					}
					String message = String.format(ResManager.loadKDString("%s均已存在。","DefaultEntityOperate_4", BOS_ENTITY_BUSINESS, new Object[]{}), singleValidateMsg.toString());
					singleValidateMsg = new StringBuilder(message);
				}else if(singleUniqueResults.size() == 1){
					String message = singleUniqueResults.get(0).getAllErrorInfo().get(0).getMessage();
					if(message.contains(":")){
						message = message.substring(message.indexOf(':')+1);
					}
					singleValidateMsg = new StringBuilder(message);
				}
				// The single-field text comes first, then a newline, then the group text. When one
				// part is empty, the message starts or ends with that newline, and short messages
				// of that kind (under 40 characters) go to a notification; all others open a
				// result form.
				String msg = singleValidateMsg.append('\n').append(validateMsg).toString();
				if ((msg.startsWith("\n") || msg.endsWith("\n")) && msg.length() < 40) {
					// The error style is used only when some error info has FatalError level;
					// otherwise a tip is shown.
					if (hasErrorLevel) {
						this.getView().showErrorNotification(msg);
					} else {
						this.getView().showTipNotification(msg);
					}
				} else {
					// Web clients get a modal page; mobile requests and mobile views get the
					// mobile form shown floating.
					boolean isWeb = (!"mobile".equals(RequestContext.get().getClient()) && !(this.getView() instanceof IMobileView));
					FormShowParameter parameters = new FormShowParameter();
					parameters.getOpenStyle().setShowType(isWeb ? ShowType.Modal : ShowType.Floating);
					parameters.setFormId(isWeb ? "bos_uniquevalidaresult" : "bos_mobuniquevalidaresult");
					parameters.setCustomParam("validteMsg",msg);
					this.getView().showForm(parameters);
				}
				// Form views also mark the locations of all failing fields after the merged
				// message is shown.
				if (this.getView() instanceof AbstractFormView) {
					((AbstractFormView)this.getView()).showOperationAllFieldLoc(result);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * 根据操作参数，跳转到指定的操作或页面
	 * 
	 * @param opResult
	 */
	protected void invokeNextOperation(OperationResult opResult) {
		// Default next step: close the page when the operation parameters ask for it. Subclasses
		// override this to chain other actions.
		if (needInvokeNextCloseOperation()) {
			getView().close();
		}
	}

	/**
	 * 是否需要触发下一个关闭操作
	 * @return
	 */
	private boolean needInvokeNextCloseOperation() {
		// Closing applies only when "afterOperation" equals "close", ignoring case, and the view
		// is not a list, so list pages are never closed by an operation.
		String nextOperationKey = (String) getParameter().get("afterOperation");
		getOperateLog().info(String.format("invokeNextOperation: %s", nextOperationKey));
		return ! (getView() instanceof IListView) && StringUtils.equalsIgnoreCase("close", nextOperationKey);

	}

	/**
	 * A result with showMessage off always wins. Otherwise an "isshowmessage" option variable
	 * decides, and any value other than "true" (ignoring case) hides the message. With neither
	 * set, messages are shown.
	 */
	protected boolean isShowMessage(OperationResult operationResult) {
		if (operationResult != null && !operationResult.isShowMessage()) {
			return false;
		}
		RefObject<String> opValue = new RefObject<String>();
		if (getOption().tryGetVariableValue("isshowmessage", opValue)) {
			return Boolean.parseBoolean(opValue.getValue());
		}
		return true;
	}

	/**
	 * When the page is about to close and has a parent, the success notice is shown on the parent
	 * page, found without plugins, and sendFormAction pushes it to that page's client. If the
	 * parent is not found, the notice stays on this page.
	 */
	protected void showSuccessMessage() {
		IFormView view = this.getView();
		boolean showInParentView = false;
		if (needInvokeNextCloseOperation() && StringUtils.isNotBlank(this.getView().getFormShowParameter().getParentPageId())) {
			view = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
			showInParentView = true;
			if (view == null) {
				view = this.getView();
				showInParentView = false;
			}
		}
		view.showSuccessNotification(getShowSuccessMsg());
		if (showInParentView) {
			this.getView().sendFormAction(view);
		}
	}

	protected String getShowSuccessMsg() {
		// A blank success message counts as missing, so an empty configured message still gets the
		// default "<operation name> succeeded" wording.
		if (getSuccessMsg() == null || StringUtils.isBlank(getSuccessMsg().toString())) {
			return String.format(
					ResManager.loadKDString("%s成功。", "DefaultEntityOperate_5", BOS_ENTITY_BUSINESS, new Object[] {}),
					getOperateName().toString());

		}
		else {
			return getSuccessMsg().toString();
		}
	}

	/**
	 * 请求操作锁
	 * 
	 * @param operationKey
	 */
	protected void requestMutex(String operationKey) {
		// Unsaved data, a null key or the text "0", is not locked. Strict mode defaults to true
		// unless the option holds an "isStrict" variable. The lock shows the bill number when the
		// entity has one, and the key text otherwise. A failed lock only shows the error; the
		// outcome is not returned to the caller.
		Object pkValue = getView().getModel().getDataEntity().getPkValue();
		if (pkValue == null || "0".equals(String.valueOf(pkValue))) {
			return;
		}

		String objId = String.valueOf(pkValue);
		boolean isStrict = true;
		if (getOption() != null && getOption().containsVariable("isStrict")) {
			isStrict = Boolean.parseBoolean(getOption().getVariableValue("isStrict"));
		}

		StringBuilder errMsg = new StringBuilder();

		MainEntityType dataEntityType = getView().getModel().getDataEntityType();
		String billNo = null;
		if (dataEntityType instanceof BillEntityType
				&& StringUtils.isNotBlank(((BillEntityType) dataEntityType).getBillNo())) {
			billNo = getView().getModel().getDataEntity().getString(((BillEntityType) dataEntityType).getBillNo());
		}
		if (StringUtils.isBlank(billNo)) {
			billNo = objId;
		}

		MutexLockInfo lockInfo = new MutexLockInfo(objId, billNo, null, getEntityId(), operationKey, isStrict,
				"default");
		boolean isMutexLocked = MutexHelper.require(getView(), lockInfo, errMsg);
		getOperateLog().info(String.format("requestMutex: %s", isMutexLocked));
		if (!isMutexLocked) {// 若锁定不成功，则显示错误信息
			getView().showErrorNotification(errMsg.toString());
		}
	}

	/**
	 * Kept for older callers; it only forwards to getBatchSize.
	 */
	@Deprecated
	protected int getBatchCount() {
		return getBatchSize();
	}

	/**
	 * 作用: 获取单据的分批数量 取值顺序：1、操作参数batchop_batchsize -> 2、单据参数opbatchcount -> 3、100
	 * 
	 * @return
	 */
	protected int getBatchSize() {
		// 按操作参数中指定的批量数
		String variableValue = getOption().getVariableValue("batchop_batchsize", null);
		if (StringUtils.isNotBlank(variableValue)) {
			return Integer.parseInt(variableValue);
		}
		// 按单据参数opbatchcount分批
		DynamicObject billParamObj = ParameterReader.getBillParameter(this.getEntityId());
		if (billParamObj != null && billParamObj.getDataEntityType().getProperties().containsKey(BILLPARAM_OPBATCHCOUNT)
				&& billParamObj.get(BILLPARAM_OPBATCHCOUNT) != null) {
			return (int) billParamObj.get(BILLPARAM_OPBATCHCOUNT);
		}
		return OpBatchExecuter.DEFAULT_BATCH_COUNT;
	}

	/**
	 * 是否需要拆分处理
	 * 
	 * @return
	 */
	protected boolean needSplitBatch() {
		// Splitting applies only to remote calls and a positive batch size. It happens when the
		// selection is strictly larger than the size: with size 100, 101 rows split and 100 do
		// not. The "bos_skip_op_batch" option turns it off, and so does a tree list grouped by a
		// parent-basedata property.
		if (!isRemoteInvoke()) {
			return false;
		}
		int batchCount = getBatchCount();
		if (batchCount <= 0) {
			return false;
		}
		int selectCount = getOperateIds().size();
		if (batchCount < selectCount) {
			boolean opSkipBatch = Boolean.parseBoolean(getOption().getVariableValue("bos_skip_op_batch", "false"));
			if (opSkipBatch) {
				return false;
			}
			IFormView view = getView();
			// 判断是带多级结构的列表页面
			if (view instanceof IListView && ((IListView) view).getTreeListView() != null
					&& ((IListView) view).getTreeListView().getTreeModel() != null
					&& ((IListView) view).getTreeListView().getTreeModel().getGroupProp() != null) {
				GroupProp prop = ((IListView) view).getTreeListView().getTreeModel().getGroupProp();
				if (prop instanceof ParentBasedataProp) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * 判断是否已经分批执行完毕（由Option中的变量传递）
	 *
	 */
	protected boolean isBatchFinish() {

		// Set in the option by the batch form once every batch has run; absent means false.
		return Boolean.parseBoolean(getOption().getVariableValue("batchop_completed", String.valueOf(false)));
	}

	/**
	 * 清理附件面板使用的缓存字段
	 */
	protected void clearAttsCache() {
		// 获取pageCache
		IPageCache cache = getView().getService(IPageCache.class);
		// Removes the same key that setTempAttachmentOption reads, so temporary panel data is not
		// sent again with a later operation.
		cache.remove("TampAttCache" + getView().getPageId());
	}

	/**
	 * 将附件面板临时缓存数据及附件字段信息放入OperationOption中
	 */
	protected void setTempAttachmentOption() {
		// Two independent option variables are filled. "AttachmentPanel" is set only when
		// temporary panel data exists in the page cache, and "AttachmentField" only when the
		// entity has attachment fields. Both carry the key, the bill number (empty when the entity
		// has none), the entity name as form id, and the app id.
		MainEntityType dataEntityType = this.getView().getModel().getDataEntityType();
		String formId = dataEntityType.getName();
		String pageId = this.getView().getPageId();
		String billno = "";
		if (dataEntityType instanceof BillEntityType
				&& StringUtils.isNotBlank(((BillEntityType) dataEntityType).getBillNo())) {
			billno = this.getView().getModel().getDataEntity()
					.getString(((BillEntityType) dataEntityType).getBillNo());
		}

		// 获取pageCache
		IPageCache cache = getView().getService(IPageCache.class);
		String cacheJsonString = cache.get("TampAttCache" + getView().getPageId());
		String appId = this.getView().getFormShowParameter().getFormConfig().getAppId();
		// 缓存不为空时，才需要set
		if (!StringUtils.isEmpty(cacheJsonString)) {
			Map<String, Object> attachmentPanel = new HashMap<String, Object>();
			Object pkId = this.getView().getModel().getDataEntity().getPkValue();
			@SuppressWarnings("unchecked")
			Map<String, Object> attachmentInfo = (Map<String, Object>) SerializationUtils.fromJsonString(cacheJsonString,
					Map.class);
			// Changes the map decoded from the cache, so the bill key value goes out inside
			// "AttachmentInfo" and the page cache itself is left as it was.
			fillAttachmentPanelBillKeyField(attachmentInfo);
			attachmentPanel.put("AppId", appId);
			attachmentPanel.put("PkId", pkId);
			attachmentPanel.put("FormId", formId);
			attachmentPanel.put("BillNo", billno);
			attachmentPanel.put("AttachmentInfo", attachmentInfo);
			// Share entries are added only when at least one panel has a linked entity id in the
			// page cache.
			Map<String, Object> shareAttsMsg = getShareAttsMsg(cache, attachmentInfo);
			if (shareAttsMsg.size() > 0) {
				attachmentPanel.put("ShareAttsMsg", shareAttsMsg);
			}
			this.getOption().setVariableValue("AttachmentPanel", SerializationUtils.toJsonString(attachmentPanel));
		}
		IAttachmentFieldModelProxy attachmentFieldModel = ServiceFactory
				.getService(IAttachmentFieldModelProxy.class);
		if (attachmentFieldModel.checkIfHasAttProp(formId)) {
			Map<String, Object> attachmentField = new HashMap<String, Object>();
			Object pkId = this.getView().getModel().getDataEntity().getPkValue();
			attachmentField.put("PkId", pkId);
			attachmentField.put("PageId", pageId);
			fillBillKeyField(attachmentField);
			attachmentField.put("BillNo", billno);
			attachmentField.put("formId", formId);
			attachmentField.put("appId", appId);
			this.getOption().setVariableValue("AttachmentField", SerializationUtils.toJsonString(attachmentField));
		}
	}
	
	/**
	 * Adds "billkeyfield" to every map inside each list value. If the bill key value is blank, the
	 * method returns at the first map it reaches and adds nothing anywhere. The value is fetched
	 * again for every map.
	 */
	@SuppressWarnings("unchecked")
	private void fillAttachmentPanelBillKeyField(Map<String, Object> attachmentInfo){
		for (Map.Entry<String, Object> entry : attachmentInfo.entrySet()) {
			Object attListObj=entry.getValue();
			if(attListObj instanceof List){
				List<Object> attListMap=(List<Object>) attListObj;
				for(Object o:attListMap){
					if(o instanceof Map){
						Map<String, Object> attMap=(Map<String, Object>) o;
						Object billKeyFieldValue = getBillKeyFieldValue();
						if(StringUtils.isBlank(billKeyFieldValue)){
							return;
						}
						attMap.put("billkeyfield", billKeyFieldValue);
					}
				}
			}
		}
		
	}
	
	/**
	 * 给附件缓存装入billkeyFieldValue字段 
	 */
	private void fillBillKeyField(Map<String, Object> attachMap) {
		
		// A blank bill key value leaves the map without a "billkeyfield" entry, so nothing is sent
		// for it.
		Object value = getBillKeyFieldValue();
		if(StringUtils.isBlank(value)){
			return;
		}
		
		attachMap.put("billkeyfield", value);
	}
	
	/**
	 * Returns null when the entity is not a bill or has no bill key field; otherwise it returns
	 * that field's current model value.
	 */
	private Object getBillKeyFieldValue(){
		MainEntityType dataEntityType = this.getView().getModel().getDataEntityType();
		if (!(dataEntityType instanceof BillEntityType)) {
			return null;
		}
		String billKeyField = ((BillEntityType) dataEntityType).getBillKeyField();
		if(StringUtils.isBlank(billKeyField)){
			return null;
		}
		return this.getView().getModel().getValue(((BillEntityType) dataEntityType).getBillKeyField());
	}

	/**
	 * 将即将删除的缓存塞到OperationOption中
	 */
	protected void setRemoveImageOption() {
		String formId = this.getView().getModel().getDataEntityType().getName();
		String appId = this.getView().getFormShowParameter().getFormConfig().getAppId();
		Object pkId = this.getView().getModel().getDataEntity().getPkValue();
		Map<String, Object> imageOption = new HashMap<>();
		imageOption.put("AppId", appId);
		imageOption.put("PkId", pkId);
		imageOption.put("FormId", formId);
		boolean isWeb = (!"mobile".equals(RequestContext.get().getClient()) && !(this.getView() instanceof IMobileView));
		imageOption.put("isWeb", isWeb);
		String billno = "";

		MainEntityType dataEntityType = this.getView().getModel().getDataEntityType();
		if (dataEntityType instanceof BillEntityType
				&& StringUtils.isNotBlank(((BillEntityType) dataEntityType).getBillNo())) {
			billno = this.getView().getModel().getDataEntity()
					.getString(((BillEntityType) dataEntityType).getBillNo());
		}
		imageOption.put("billno", billno);
		IPageCache pageCache = this.getView().getPageCache();
		String removeKey = "TempRemoveCache" + getView().getPageId();

		String removeStr = pageCache.get(removeKey);
		if (StringUtils.isNotBlank(removeStr)) {

			List<HashMap<String, Object>> cacheList = (List<HashMap<String, Object>>) SerializationUtils
					.fromJsonString(removeStr, List.class);

			Iterator<HashMap<String, Object>> iterator = cacheList.iterator();
			while (iterator.hasNext()) {
				HashMap<String, Object> next = iterator.next();
				String url = String.valueOf(next.get("url"));
				if (!FileServiceFactory.getImageFileService().exists(url)) {
					iterator.remove();
				}
			}

			if (CollectionUtils.isEmpty(cacheList)) {
				return;
			}
			imageOption.put("remove", cacheList);
			this.getOption().setVariableValue("RemoveImage", SerializationUtils.toJsonString(imageOption));
		}
	}

	/**
	 * Maps each attachment panel key to the entity id cached under "AttEntityId" plus that key.
	 * Panels without a cached id are left out, so the result can be empty.
	 */
	protected Map<String, Object> getShareAttsMsg(final IPageCache cache, Map<String, Object> attachmentInfo) {
		Map<String, Object> shareAttsMsg = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : attachmentInfo.entrySet()) {
			String attPanelKey = entry.getKey();
			String entityId = cache.get("AttEntityId" + attPanelKey);
			if (!StringUtils.isEmpty(entityId)) {
				shareAttsMsg.put(attPanelKey, entityId);
			}
		}
		return shareAttsMsg;
	}

	/**
	 * 是否还有正在上传的附件
	 * 
	 * @return
	 */
	protected boolean hasAttachmentUploading() {
		// Any non-blank value under the page's "UploadingAtt" key counts as an upload still
		// running; callers use this to hold back the operation.
		IPageCache cache = getView().getService(IPageCache.class);
		return StringUtils.isNotBlank(cache.get("UploadingAtt" + getView().getPageId()));
	}

	/**
	 * 是否还有正在上传的图片
	 * 
	 * @return
	 */
	protected boolean hasImgUploading() {

		IPageCache cache = getView().getService(IPageCache.class);
		// Same test as hasAttachmentUploading, but for the single-image upload key; note the colon
		// in this key.
		return StringUtils.isNotBlank(cache.get("UploadingImg:" + getView().getPageId()));
	}

	/**
	 * 是否还有正在上传的图片
	 * 
	 * @return
	 */
	protected boolean hasImgListUploading() {

		IPageCache cache = getView().getService(IPageCache.class);
		// Same test again for the image-list upload key.
		return StringUtils.isNotBlank(cache.get("ImageList_UploadingImg:" + getView().getPageId()));
	}

	/**
	 * 操作前校验意向锁，意向锁失效时，提示用户刷新当前单据
	 * 
	 * @return
	 */
	protected boolean checkIntentExist(String callBackId) {
		// List views and data not loaded from the database always pass. When the intent lock has
		// been lost, a Yes/No confirm is shown with the given callback id and false is returned,
		// so the caller stops until the user answers.
		if (getView() instanceof IListView) {
			return true;
		}

		boolean isFromDB = this.getView().getModel().getDataEntity().getDataEntityState().getFromDatabase();
		if (!isFromDB) {
			return true;
		}
		boolean intent = MutexHelper.checkIntent(getView());
		if (!intent) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackId, this);
			this.getView().showConfirm(
					ResManager.loadKDString("数据已被修改，请刷新后再操作。", "DefaultEntityOperate_7", BOS_ENTITY_BUSINESS, new Object[0]),
					MessageBoxOptions.YesNo, confirmCallBacks);
			return false;
		}
		return true;
	}

	/**
	 * 为指定数据申请意向锁
	 *
	 * @param pkId
	 * @return
	 */
	protected boolean requestIntentLock(Object pkId, StringBuilder errMsg) {
		// A blank entity id or key fails with an explanatory message. A blank intent key from
		// MutexHelper also counts as failure.
		boolean isSuccess = true;
		String entityId = this.getView().getEntityId();
		if (StringUtils.isNotBlank(entityId) && StringUtils.isNotBlank(pkId)) {
			String intentKey = MutexHelper.requireIntent(this.getView(), entityId, String.valueOf(pkId), errMsg);
			if (StringUtils.isBlank(intentKey)) {
				return false;
			}
		}
		else {
			errMsg.append("apply intent lock for ").append(pkId).append(" failed");
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * 操作后申请意向锁：新增状态的单据直接申请，否则释放并重新申请
	 *
	 * @return
	 */
	protected boolean applyILockAfterOperate() {

		// A new bill on a form requests an intent lock for its key. Every other case, including
		// list views, releases the current intent locks and applies them again.
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		if (!(this.getView() instanceof IListView) && status == OperationStatus.ADDNEW) {
			StringBuilder errMsg = new StringBuilder();
			Object pkValue = this.getView().getModel().getDataEntity().getPkValue();
			return requestIntentLock(String.valueOf(pkValue), errMsg);
		}
		return MutexHelper.releaseAndApplyIntent(this.getView(), new StringBuilder());
	}

	protected boolean isOpenIntentLocks() {

		return MutexHelper.isOpenIntentLocks();
	}

	@SuppressWarnings("unchecked")
	protected void flexSave(DynamicObject dataEntity) {
		String modelType = getView().getFormShowParameter().getFormConfig().getModelType();
		if (!"mobilebase".equalsIgnoreCase(modelType) && !"mobilebill".equalsIgnoreCase(modelType)
				&& !"mobileform".equalsIgnoreCase(modelType)) {
			return;
		}

		MainEntityType met = getView().getModel().getDataEntityType();
		Map<String, List<FlexEdit>> entryFlexEdits = new HashMap<>();
		Map<String, List<FlexEdit>> subEntryFlexEdits = new HashMap<>();
		Map<String, String> subEntryToEntry = new HashMap<>();
		Set<String> subEntryKeys = new HashSet<>();

		// 收集需要进行保存操作的灵活域控件
		for (IDataEntityProperty prop : met.getAllFields().values()) {
			if (prop instanceof FlexProp) {
				Control control = getView().getControl(prop.getName());
				if (!(control instanceof FlexEdit)) {
					continue;
				}
				FlexEdit fe = (FlexEdit) control;
				String entryKey = fe.getEntryKey();
				if (StringUtils.isBlank(entryKey)) {
					entryKey = "head";
				}

				// A key that is not a direct property is looked up as a subentry under each entry.
				// "head" also takes this path, finds no subentry, and falls through to the header
				// group below.
				if (met.getProperty(entryKey) == null) {// 灵活域所在的分录不是主实体的直接属性时，到各分录下查找对应的子分录
					for (IDataEntityProperty property : met.getProperties()) {
						if (property instanceof EntryProp) {
							EntryProp entryProperty = (EntryProp) property;
							IDataEntityProperty subEntryProperty = entryProperty.getDynamicCollectionItemPropertyType()
									.getProperties().get(entryKey);
							if (subEntryProperty instanceof SubEntryProp
									&& StringUtils.equals(subEntryProperty.getName(), entryKey)) {
								subEntryKeys.add(entryKey);
								subEntryToEntry.put(entryKey, entryProperty.getName());
								break;
							}
						}
					}

					if (subEntryKeys.contains(entryKey)) {
						List<FlexEdit> subFlexEditList = subEntryFlexEdits.computeIfAbsent(entryKey, k -> new ArrayList<>());
						subFlexEditList.add(fe);
						continue;
					}
				}

				List<FlexEdit> flexEditList = entryFlexEdits.get(entryKey);
				if (flexEditList == null) {
					flexEditList = new ArrayList<>();
					entryFlexEdits.put(entryKey, flexEditList);
				}
				flexEditList.add(fe);
			}
		}

		Map<Integer, List<FlexEditData>> flexEditDataMap = new HashMap<>(16);
		// Nesting levels: flex type id, then parent entry key, then parent row index, then
		// subentry key, then the list of extracted values.
		Map<Integer, Map<String, Map<Integer, Map<String, List<FlexEditData>>>>> subFlexEditDataMap = new HashMap<>(16);

		// 提取所有的需要保存的数据，并收集到flexEditDataMap(flexTypeId -> List<flexEditData>)中
		for (Entry<String, List<FlexEdit>> entry : entryFlexEdits.entrySet()) {
			if ("head".equals(entry.getKey())) {// 表头上的灵活域
				// One call reads every flex edit filed under the header key at row -1, the index
				// used for header values.
				extractFlexData(entryFlexEdits, flexEditDataMap, entry.getKey(), -1);
			}
			else {// 该灵活域位于分录中
				DynamicObjectCollection entries = (DynamicObjectCollection) dataEntity.get(entry.getKey());
				// One call per entry row; each call reads all flex edits of that entry for row i.
				for (int i = 0; i < entries.size(); i++) {// 遍历分录中的每一行，获取该行上所有位于指定分录中的灵活域控件绑定到分录该行上的值
					extractFlexData(entryFlexEdits, flexEditDataMap, entry.getKey(), i);
				}
			}
		}
		// 提取所有的需要保存的数据,收集到subFlexEditDataMap中
		for (Entry<String, List<FlexEdit>> subEntry : subEntryFlexEdits.entrySet()) {
			String subEntryKey = subEntry.getKey();
			String entryKey = subEntryToEntry.get(subEntryKey);

			DynamicObjectCollection entries = (DynamicObjectCollection) dataEntity.get(entryKey);
			for (int i = 0; i < entries.size(); i++) {
				DynamicObject entryDyObj = entries.get(i);
				if (entryDyObj == null) {
					continue;
				}
				DynamicObjectCollection subEntries = (DynamicObjectCollection) entryDyObj.get(subEntryKey);
				for (int j = 0; j < subEntries.size(); j++) {
					extractSubEntryFlexData(subEntryFlexEdits, subFlexEditDataMap, subEntryKey, j, entryKey, i);
				}
			}
		}
		// 保存收集到的灵活域数据
		for (Entry<Integer, List<FlexEditData>> entry : flexEditDataMap.entrySet()) {
			List<FlexEntireData> list = new ArrayList<>(10);
			for (FlexEditData fed : entry.getValue()) {
				list.add(fed.getFlexEntireData());
			}
			// One batch save per flex type id holds all header and entry values of that type.
			FlexService.batchSaveFlexData(entry.getKey().intValue(), list);
		}

		// 保存收集到的子分录灵活域数据
		for (Entry<Integer, Map<String, Map<Integer, Map<String, List<FlexEditData>>>>> subEntry : subFlexEditDataMap.entrySet()) {
			Integer flexTypeId = subEntry.getKey();
			List<FlexEntireData> subFlexEntireDatalist = new ArrayList<>(10);
			Map<String, Map<Integer, Map<String, List<FlexEditData>>>> flexTypeIdMap = subFlexEditDataMap
					.get(flexTypeId);
			if (flexTypeIdMap != null) {
				for (Entry<String, Map<Integer, Map<String, List<FlexEditData>>>> flexTypeIdMapEntry : flexTypeIdMap
						.entrySet()) {
					Map<Integer, Map<String, List<FlexEditData>>> entryKeyMap = flexTypeIdMapEntry.getValue();
					if (entryKeyMap != null) {
						for (Entry<Integer, Map<String, List<FlexEditData>>> entryKeyMapEntry : entryKeyMap
								.entrySet()) {
							Map<String, List<FlexEditData>> parentRowIndexMap = entryKeyMapEntry.getValue();
							if (parentRowIndexMap != null) {
								for (Entry<String, List<FlexEditData>> parentRowIndexMapEntry : parentRowIndexMap
										.entrySet()) {
									List<FlexEditData> subFlexEditDataList = parentRowIndexMapEntry.getValue();
									if (subFlexEditDataList != null) {
										for (FlexEditData subFed : subFlexEditDataList) {
											subFlexEntireDatalist.add(subFed.getFlexEntireData());
										}
									}
								}
							}
						}
					}
				}
			}
			// Subentry values of one flex type are flattened across parent rows and subentries and
			// saved in one batch.
			FlexService.batchSaveFlexData(flexTypeId, subFlexEntireDatalist);
		}

		// 将保存（插入或者更新）的灵活域的值回写到Model对应的分录或者单据头上
		for (List<FlexEditData> list : flexEditDataMap.values()) {
			for (FlexEditData fed : list) {
				// Header values only get the saved id written back to "<key>_id"; entry values
				// also get their concatenated value through setEntryFlexDataAndId.
				if ("head".equals(fed.getEntryKey())) {
					dataEntity.set(fed.getFlexEdit().getKey() + "_id", fed.getFlexEntireData().getId());
				}
				else {
					DynamicObjectCollection entries = (DynamicObjectCollection) dataEntity.get(fed.getEntryKey());
					setEntryFlexDataAndId(entries, fed);
				}
			}
		}

		// 将保存（插入或者更新）的子分录灵活域的值回写到Model对应的子分录上
		for (Entry<Integer, Map<String, Map<Integer, Map<String, List<FlexEditData>>>>> subEntry : subFlexEditDataMap.entrySet()) {
			Integer flexTypeId = subEntry.getKey();
			Map<String, Map<Integer, Map<String, List<FlexEditData>>>> flexTypeIdMap = subFlexEditDataMap
					.get(flexTypeId);
			if (flexTypeIdMap != null) {
				for (Entry<String, Map<Integer, Map<String, List<FlexEditData>>>> flexTypeIdMapEntry : flexTypeIdMap
						.entrySet()) {
					String entryKey = flexTypeIdMapEntry.getKey();
					DynamicObjectCollection entries = (DynamicObjectCollection) dataEntity.get(entryKey);

					Map<Integer, Map<String, List<FlexEditData>>> entryKeyMap = flexTypeIdMapEntry.getValue();
					if (entryKeyMap != null) {
						for (Entry<Integer, Map<String, List<FlexEditData>>> entryKeyMapEntry : entryKeyMap
								.entrySet()) {
							Integer parentRowIndex = entryKeyMapEntry.getKey();
							// Assumes the entry rows have not changed since extraction, because
							// the stored parent row index is used to find the row again.
							DynamicObject entryDyObj = entries.get(parentRowIndex);

							Map<String, List<FlexEditData>> parentRowIndexMap = entryKeyMapEntry.getValue();
							if (parentRowIndexMap != null) {
								for (Entry<String, List<FlexEditData>> parentRowIndexMapEntry : parentRowIndexMap
										.entrySet()) {
									String subEntryKey = parentRowIndexMapEntry.getKey();
									DynamicObjectCollection subEntries = (DynamicObjectCollection) entryDyObj
											.get(subEntryKey);
									List<FlexEditData> subFlexEditDataList = parentRowIndexMapEntry.getValue();
									if (subFlexEditDataList != null) {
										for (FlexEditData subFed : subFlexEditDataList) {
											setEntryFlexDataAndId(subEntries, subFed);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Paired with clearDuplicateSubmit. The check runs before submitting and the clean after, so a
	 * repeat click on the same view can be detected.
	 */
	protected boolean checkDuplicateSubmit() {
		return DuplicateSubmitHelper.check(getView());
	}

	protected void clearDuplicateSubmit() {
		DuplicateSubmitHelper.clean(getView());
	}

	protected void setModelTableOption() {
		// Passes the model's reference data and the page id to the table model cache, which then
		// fills the save option.
		TableModelCache cache = new TableModelCache((IRefrencedataProvider) this.getView().getModel(),
				this.getView().getModel().getDataEntityType(), this.getView().getPageId());
		cache.setSaveOption(this.getOption());
	}

	/**
	 * Reads each flex edit's model for row i (row -1 for header values), wraps its entity and type
	 * in a FlexEntireData, and files the result under the edit's flex type id.
	 */
	private void extractFlexData(Map<String, List<FlexEdit>> entryFlexEdits,
			Map<Integer, List<FlexEditData>> flexEditDataMap, String entryKey, int i) {
		for (FlexEdit fe : entryFlexEdits.get(entryKey)) {
			IDataModel fm = fe.getFlexModel(i);
			FlexEntireData fed = new FlexEntireData();
			fed.setFlexData(fm.getDataEntityType(), fm.getDataEntity());
			Integer flexTypeId = fe.getFlexTypeId();
			FlexEditData flexEditData = new FlexEditData(fe, fed, entryKey, i);
			List<FlexEditData> flexEditDataList = flexEditDataMap.get(flexTypeId);
			if (flexEditDataList == null) {
				flexEditDataList = new ArrayList<>();
				flexEditDataMap.put(flexTypeId, flexEditDataList);
			}
			flexEditDataList.add(flexEditData);
		}
	}

	/**
	 * Same as extractFlexData for subentry rows. The flex model is read by subentry row and parent
	 * row, and the result is filed under type, entry key, parent row and subentry key.
	 */
	private void extractSubEntryFlexData(Map<String, List<FlexEdit>> subEntryFlexEdits,
			Map<Integer, Map<String, Map<Integer, Map<String, List<FlexEditData>>>>> subFlexEditDataMap,
			String subEntryKey, int rowIndex, String entryKey, int parentRowIndex) {
		for (FlexEdit fe : subEntryFlexEdits.get(subEntryKey)) {
			IDataModel fm = fe.getFlexModel(rowIndex, parentRowIndex);
			FlexEntireData fed = new FlexEntireData();
			fed.setFlexData(fm.getDataEntityType(), fm.getDataEntity());
			Integer flexTypeId = fe.getFlexTypeId();
			FlexEditData flexEditData = new FlexEditData(fe, fed, subEntryKey, rowIndex);
			Map<String, Map<Integer, Map<String, List<FlexEditData>>>> flexTypeIdMap = subFlexEditDataMap.computeIfAbsent(flexTypeId, k -> new HashMap<>());
			Map<Integer, Map<String, List<FlexEditData>>> entryKeyMap = flexTypeIdMap.computeIfAbsent(entryKey, k -> new HashMap<>());
			Map<String, List<FlexEditData>> parentRowIndexMap = entryKeyMap.computeIfAbsent(parentRowIndex, k -> new HashMap<>());
			List<FlexEditData> subFlexEditDataList = parentRowIndexMap.computeIfAbsent(subEntryKey, k -> new ArrayList<>());
			subFlexEditDataList.add(flexEditData);
		}
	}

	private void setEntryFlexDataAndId(DynamicObjectCollection entries, FlexEditData fed) {
		// A non-blank concatenated value means the flex data changed, so a new flex data object
		// holding that value replaces the row's field. The saved id is written in every case.
		if (StringUtils.isNotBlank(fed.getFlexEntireData().concatFlexData())) {// 发生过更新，此时需要更新Model中对应的分录数据才是最新的
			DynamicObjectType dt = ((FlexProp) fed.getFlexEdit().getProperty()).getFlexDataType();
			DynamicObject flexData = new DynamicObject(dt);
			flexData.set("value", fed.getFlexEntireData().concatFlexData());
			entries.get(fed.getRow()).set(fed.getFlexEdit().getKey(), flexData);
		}
		entries.get(fed.getRow()).set(fed.getFlexEdit().getKey() + "_id", fed.getFlexEntireData().getId());
	}

	/**
	 * Hook for subclasses; returning true makes beforeInvokeOperation run checkDBDataVersion
	 * before the operation.
	 */
	protected boolean needCheckDBDataVersion() {
		// 业务有需要，指定返回true
		return false;
	}

	protected boolean checkDBDataVersion() {
		// Applies only to bill views, and can be turned off per operation by setting
		// "bos_checkFormDataVersion" to something other than "true". When the validator rejects
		// the current data entity, the refresh page is shown and false stops the operation.
		if (!(this.getView() instanceof BillView)
				|| !Boolean.parseBoolean(getOption().getVariableValue("bos_checkFormDataVersion", "true"))) {
			return true;
		}
		boolean result = DataVersionChangeValidator.getBillStatusValidator()
				.apply(this.getView().getModel().getDataEntity(true));
		if (!result) {
			showBillChangeValidationPage();
		}
		return result;
	}

	/**
	 * Mobile views get a confirm box with one button relabelled as refresh, sending its answer to
	 * "savevalidator_refreshactionid". Other views get a modal feedback form whose close callback
	 * uses the same id. That form's app id is set unless it is blank or "bos".
	 */
	private void showBillChangeValidationPage() {
		String title = String.format(ResManager.loadKDString("%s失败", "DefaultEntityOperate_8", BOS_ENTITY_BUSINESS, new Object[0]), getOperateName());
		String detail = ResManager.loadKDString("当前页面有数据更新，请点击下方按钮加载最新数据", "DefaultEntityOperate_10", BOS_ENTITY_BUSINESS, new Object[0]);

		if (this.getView() instanceof IMobileView) {
			Map<Integer, String> btnNames = new HashMap<>();
			btnNames.put(2, ResManager.loadKDString("刷新", "DefaultEntityOperate_11", BOS_ENTITY_BUSINESS, new Object[0]));
			ConfirmCallBackListener confirmListener = new ConfirmCallBackListener("savevalidator_refreshactionid",this);
			this.getView().showConfirm(title, detail, MessageBoxOptions.OK, ConfirmTypes.Default, confirmListener, btnNames);
			return;
		}

		CloseCallBack closeCallback = new CloseCallBack(SaveValidatorCloseCallBack.class.getName(), "savevalidator_refreshactionid");

		FormShowParameter formShowParameter = new FormShowParameter();
		if (this.getView() instanceof IMobileView) {
			formShowParameter = new MobileFormShowParameter();
		}
		formShowParameter.setFormId("bos_savefailedfeedback");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(closeCallback);

		formShowParameter.setShowTitle(false);
		String appId = getView().getFormShowParameter().getAppId();
		if (StringUtils.isNotBlank(appId) && !"bos".equals(appId)) {
			formShowParameter.setAppId(getView().getFormShowParameter().getAppId());
		}
		
		formShowParameter.setCustomParam("title", title);
		formShowParameter.setCustomParam("detail", detail);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Skipped on success, and when the form id equals the entity id. Placeholders are replaced in
	 * every error message and in every prompt field. For a prompt field, the first holder's tip
	 * flag decides whether the tip or the full message is rewritten. One control cache is shared
	 * so each control is found only once.
	 */
	private void replaceValidateErrorMsg(OperationResult operationResult) {
		if (operationResult == null || operationResult.isSuccess() || isNotLayout()) {
			return;
		}
		ValidateResultCollection validateResultCollection = operationResult.getValidateResult();
		if (validateResultCollection == null || CollectionUtils.isEmpty(validateResultCollection.getValidateErrors())) {
			return;
		}
		Map<String, Control> controlCacheMap = new HashMap<>(16);
		for (ValidateResult validateResult : validateResultCollection.getValidateErrors()) {
			List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
			if (CollectionUtils.isEmpty(allErrorInfo)) {
				continue;
			}
			for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
				String message = operateErrorInfo.getMessage();
				List<MsgReplaceHolder> msgReplaceHolders = operateErrorInfo.getMsgReplaceHolders();
				if (StringUtils.isBlank(message) || CollectionUtils.isEmpty(msgReplaceHolders)) {
					continue;
				}
				operateErrorInfo.setMessage(replaceErrorMessage(message, msgReplaceHolders, controlCacheMap));
			}
		}
		List<FieldPos> promptField = operationResult.getPromptField();
		for (FieldPos fieldPos : promptField) {
			if (StringUtils.isBlank(fieldPos.getFullMsg()) || CollectionUtils.isEmpty(fieldPos.getMsgReplaceHolders())) {
				continue;
			}
			if (fieldPos.getMsgReplaceHolders().get(0).isTip()) {
				fieldPos.setTip(replaceErrorMessage(fieldPos.getTip(), fieldPos.getMsgReplaceHolders(), controlCacheMap));
			} else {
				fieldPos.setFullMsg(replaceErrorMessage(fieldPos.getFullMsg(), fieldPos.getMsgReplaceHolders(), controlCacheMap));
			}

		}


	}

	/**
	 * True when the form id equals the entity type id, ignoring case. For a list view, the bill
	 * form id is compared with the list's entity type id.
	 */
	private boolean isNotLayout() {
		String formId;
		String entityTypeId;
		if (this.getView() instanceof AbstractListView) {
			formId = ((AbstractListView) this.getView()).getBillFormId();
			entityTypeId = ((AbstractListView) this.getView()).getEntityTypeId();
		} else {
			formId = this.getView().getFormShowParameter().getFormId();
			entityTypeId = this.getView().getFormShowParameter().getFormConfig().getEntityTypeId();
		}
		return StringUtils.equalsIgnoreCase(formId, entityTypeId);
	}

	/**
	 * Holders are applied from the highest start offset down, so earlier offsets stay valid.
	 * Example: "field1 and field2" with holders (0,6) and (11,17) whose names are Qty and Price
	 * gives "Qty and Price". Holders outside the current text are skipped, a blank display name
	 * keeps the original text, and any exception returns the source unchanged.
	 */
	private String replaceErrorMessage(String source, List<MsgReplaceHolder> replacements, Map<String, Control> controlCacheMap) {
		try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_OPERATE, "DefaultEntityOperate.replaceErrorMessage");) {
			if (span.isRealtime()) {
				span.addLocaleTag("source", source);
				span.addLocaleTag("replacements", replacements);
			}
			if (source == null || source.isEmpty() || replacements == null || replacements.isEmpty()) {
				return source;
			}
			// 按起始位置倒序替换，避免替换后位置偏移
			List<MsgReplaceHolder> sortedReplacements = replacements.stream()
					.sorted((r1, r2) -> Integer.compare(r2.getStart(), r1.getStart())).collect(Collectors.toList());
			// Every placeholder key is gathered first, so a single tree walk can cache all
			// matching controls for the keys still to come.
			Set<String> keys = sortedReplacements.stream().map(MsgReplaceHolder::getKey).collect(Collectors.toSet());
			StringBuilder result = new StringBuilder(source);
			for (MsgReplaceHolder replacement : sortedReplacements) {
				if (replacement.getStart() < 0 || replacement.getEnd() > result.length() || replacement.getStart() > replacement.getEnd()) {
					continue;
				}
				String replaceContent = getControlDisplayName(replacement.getKey(), keys, controlCacheMap);
				if (StringUtils.isNotBlank(replaceContent)) {
					result.replace(replacement.getStart(), replacement.getEnd(), replaceContent);
				}
				if (span.isRealtime()) {
					span.addLocaleTag("replaceContent", replaceContent);
					span.addLocaleTag("msgReplaceHolder", replacement);
					span.addLocaleTag("msg", result.toString());
				}
			}
			return result.toString();
		} catch (Exception e) {
			getOperateLog().error("replaceErrorMessage error， " + e.getMessage());
			return source;
		}
	}

	/**
	 * Uses the display name of a FieldEdit or a grid. Other controls give an empty string and a
	 * missing name gives null; callers treat both as no replacement.
	 */
	private String getControlDisplayName(String key, Set<String> allKeys, Map<String, Control> controlCacheMap) {
		String controlDisplayName = "";
		Control control = findTargetControl(key, allKeys, controlCacheMap);
		if (control instanceof FieldEdit) {
			controlDisplayName = Optional.ofNullable(((FieldEdit) control).getDisplayName())
					.map(LocaleString::toString).orElse(null);
		} else if (control instanceof AbstractGrid) {
			controlDisplayName = Optional.ofNullable(((AbstractGrid) control).getDisplayName())
					.map(LocaleString::toString).orElse(null);
		}
		return controlDisplayName;
	}

	/**
	 * The cache is checked first. List views search the bill form's metadata tree, whose root is
	 * cached under "root"; forms search the view's own root control. Without a root or items, the
	 * result is null.
	 */
	private Control findTargetControl(String key, Set<String> allKeys, Map<String, Control> controlCacheMap) {
		if (controlCacheMap.containsKey(key)) {
			return controlCacheMap.get(key);
		}
		if (this.getView() instanceof AbstractListView) {
			FormRoot root;
			if (controlCacheMap.containsKey("root")) {
				root = (FormRoot) controlCacheMap.get("root");
			} else {
				root = FormMetadataCache.getRootControl(((AbstractListView) this.getView()).getBillFormId());
				controlCacheMap.put("root", root);
			}
			if (root == null) {
				return null;
			}
			List<Control> items = root.getItems();
			if (CollectionUtils.isEmpty(items)) {
				return null;
			}
			return findControlRecursively(items, key, allKeys, controlCacheMap);
		}
		List<Control> items = ((FormRoot) this.getView().getRootControl()).getItems();
		return findControlRecursively(items, key, allKeys, controlCacheMap);
	}

	/**
	 * Depth-first search that also caches, on the way, every control whose key or field key is in
	 * allKeys. The first control matching the key or its field key, ignoring case, is returned.
	 * Controls after that match are not visited, so a later miss starts a fresh walk.
	 */
	private Control findControlRecursively(List<Control> controls, String key, Set<String> allKeys, Map<String, Control> controlCacheMap) {
		if (CollectionUtils.isEmpty(controls)) {
			return null;
		}
		for (Control control : controls) {
			if (control == null) {
				continue;
			}
			if (allKeys.contains(control.getKey())) {
				controlCacheMap.put(control.getKey(), control);
			}
			if (control instanceof FieldEdit && allKeys.contains(((FieldEdit) control).getFieldKey())) {
				controlCacheMap.put(((FieldEdit) control).getFieldKey(), control);
			}
			if (StringUtils.equalsIgnoreCase(key, control.getKey())) {
				return control;
			}
			if (control instanceof FieldEdit && StringUtils.equalsIgnoreCase(key, ((FieldEdit) control).getFieldKey())) {
				return control;
			}
			if (control instanceof Container) {
				Container container = (Container) control;
				Control found = findControlRecursively(container.getItems(), key, allKeys, controlCacheMap);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
