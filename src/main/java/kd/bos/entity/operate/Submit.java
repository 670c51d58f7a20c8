/*
 * Runs the submit operation from a bill or list page. initialize reads the "saveOp" setting, which
 * decides whether callBillOperationService first runs a save operation and then runs the submit
 * locally through OperationServiceImpl. After a success it refreshes attachments, the fields sent
 * back from the server, the navigation cache and the page's status parameters. invokeNextOperation
 * then picks a follow-up operation from user options, bill parameters or "afterOperation", and
 * afterInvokeOperation applies or releases mutex and intent locks. callBillOperationService sets
 * addNew, and afterInvokeOperation reads it later, so the base class must call them in that order.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.FormRoot;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.operate.NavigationCache;
import kd.bos.form.operate.OperateUtils;
import kd.bos.list.IListView;
import kd.bos.mvc.bill.BillView;
import kd.bos.param.ParameterReader;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 提交操作。<br/>
 * 
 * 将请求转至bos业务服务，由服务端的操作业务类处理提交操作。<br/>
 */
@ScriptDeprecated
@SdkPublic
public class Submit extends DefaultEntityOperate implements IConfirmCallBack {

    // 单据参数，提交并审核
    private Boolean submitAndAudit = null;
    // 读取审核操作的key
    private String auditOpKey = null;
    // 是否新增状态
    private boolean addNew = false;
    /**
     * Serves as the intent key checked in beforeInvokeOperation and as the callback id matched in
     * confirmCallBack.
     */
    private static final String SUBMITOP = "submitop";
    /**
     * Only initialize sets this to true. getPreSaveOpKey returns an empty key while it is false,
     * which skips the pre-save.
     */
    private boolean preSave = false; 
    /**
     * The preferred save operation key, used only if the entity still has a save operation with
     * this key.
     */
    private String initSaveOpKey = "";
    /**
     * Passed as the application id of the system parameter read in isSubmitAndViewBySysParam.
     */
    private String DEVPORTAL_APP_ID = "83bfebc800003dac";
    /**
     * Lazy cache for getBillParam. It stays null, and so is read again on each call, when the
     * reader returns nothing.
     */
    private DynamicObject billParam;

    @Override
    public void initialize(Map<String, Object> opMeta) {
    	super.initialize(opMeta);
    	
    	// "key" defaults to "" and "isSave" to true, so a setting that only names a key turns
    	// pre-save on. For example, {"key":"save"} gives initSaveOpKey "save" and preSave true,
    	// while {"key":"save","isSave":false} leaves both at their defaults.
    	Map<String, Object> saveOpSetting = (Map<String, Object>)this.getParameter().get("saveOp");
    	if(!CollectionUtils.isEmpty(saveOpSetting)) {
    		String opKey = saveOpSetting.getOrDefault("key", "").toString();
    		Boolean enableSave = (Boolean)saveOpSetting.getOrDefault("isSave", true);
    		if (StringUtils.isNotBlank(opKey) && enableSave) {
    			this.initSaveOpKey = opKey;
    			this.preSave = true;
    		}
    	}
    }
    
    /**
     * Collects every operation of type "save" declared for the entity. It returns "" when pre-save
     * is off or no save operation exists. Otherwise it returns the configured key if it is among
     * them, else the first one listed. For example, with save ops [saveA, saveB] and configured
     * "saveC", it returns saveA.
     */
    private String getPreSaveOpKey() { 
    	if(!this.preSave) {
    		return "";
    	}
    	
    	List<Map<String, Object>> operates = EntityMetadataCache.getDataEntityOperate(this.getEntityId());
    	List<String> saveOps = new ArrayList<String>();
    	for(Map<String, Object> operate : operates) {
    		Object opType = operate.get("type");
    		if("save".equals(opType)) {
    			saveOps.add((String)operate.get("key"));
    		}
    	}
    	if(saveOps.isEmpty()) {
    		return "";
    	}
    	
    	if(saveOps.contains(this.initSaveOpKey)) {
			return this.initSaveOpKey;
    	}
    	
    	return saveOps.get(0);
    }
    
    /**
     * 是否“提交并审核”。<br/>
     * 
     * @return
     */
    public boolean isSubmitAndAudit() {
        // A value given through setSubmitAndAudit is not null and so wins. The bill parameter is
        // consulted only once a view exists, and the result is then cached in the field.
        if (submitAndAudit == null && getView() != null) {
            // 读取单据参数，提交并审核
        	DynamicObject billParamObj = getBillParam();
            // The containsKey check keeps getBoolean from reading a property that this bill
            // parameter type does not declare.
            if (billParamObj != null && billParamObj.getDataEntityType().getProperties().containsKey("submitandaudit")) {
            	submitAndAudit = billParamObj.getBoolean("submitandaudit");
            } else {
                // 单据参数未配置时，默认不提交并审核
                submitAndAudit = Boolean.FALSE;
            }
        }
        // Without a view the field stays null, so the result is false now, but a later call with a
        // view still resolves it.
        if (submitAndAudit == null) {
            return Boolean.FALSE;
        }
        return submitAndAudit;
    }

    
	private DynamicObject getBillParam() {
		if (billParam != null) {
			return billParam;
		}
		billParam = ParameterReader.getBillParameter(getEntityId());
		return billParam;
	}

	/**
     * “提交并审核”。 <br/>
     * 
     * @param submitAndAudit “提交并审核”。
     */
    public void setSubmitAndAudit(Boolean submitAndAudit) {
        // Passing null re-enables the lazy lookup from the bill parameter on the next
        // isSubmitAndAudit call.
        this.submitAndAudit = submitAndAudit;
    }
    
    /**
     * 返回审核操作的key。<br/>
     * 
     * @return 审核操作的key。
     */
    private String getAuditOpKey() {
        // The key is computed once per instance. It falls back to "audit" when the entity id is
        // blank or the entity operations name no audit key.
        if (StringUtils.isNotBlank(auditOpKey)) {
            return auditOpKey;
        }
        
		Operations ops = null;
		if (StringUtils.isNotBlank(getEntityId())){
			ops = EntityMetadataCache.getDataEntityOperations(getEntityId());
		}

		auditOpKey = "audit";
		if (ops != null && StringUtils.isNotBlank(ops.getAudit())) {
			auditOpKey = ops.getAudit();
		}
		return auditOpKey;
    }
    
    /**
     * 本次提交操作需要回写服务端的字段.<br/>
     */
    @Override
    protected Set<String> getOperationFields() {
        // Starts from the base field set. For bills it adds the bill number field, so a number
        // assigned on the server is written back to the page.
        Set<String> loadFieldKeys = super.getOperationFields();
    	
        // 如果是单据，需要读取单据编号字段。
        MainEntityType mainType = getView().getModel().getDataEntityType();        
        if ((mainType instanceof BillEntityType) && StringUtils.isNotBlank(((BillEntityType)mainType).getBillNo())) {
        	loadFieldKeys.add(((BillEntityType)mainType).getBillNo());
        }
        
        // mulilangtext.emptyfill.enable选项打开时, 则需要回传整行多语字段值
        OperateOption ops = getOption();
		RefObject<String> opValue = new RefObject<>();
		if(ops != null) {
			// If the variable is absent, opValue stays null, and parseBoolean(null) is false, so
			// no multilingual fields are added.
			getOption().tryGetVariableValue("mulilangtext.emptyfill.enable", opValue);
			if(Boolean.parseBoolean(opValue.getValue())){
				// parseBoolean ignores case, so "TRUE" also enables this. Every multilingual text
				// field of the header is added.
				DataEntityPropertyCollection props = mainType.getProperties();
				List<ISimpleProperty> simpleProps = props.getSimpleProperties(true);
				for(ISimpleProperty simpleProperty : simpleProps) {
					if(simpleProperty instanceof MuliLangTextProp) {
						loadFieldKeys.add(simpleProperty.getName()); 
					}
				}
				
				// Only one level deep: for each entry collection, the simple properties of its
				// item type are scanned, and collections nested inside that item type are not
				// visited.
				List<ICollectionProperty> entryProps = props.getCollectionProperties(true);
				for(ICollectionProperty entryProp : entryProps) {
					addMulilangTextFieldKey(entryProp.getItemType(), loadFieldKeys);
				}
			}
		}
		
        return loadFieldKeys;
    }

    /**
     * Adds the names of the multilingual text properties declared directly on the given entity
     * type to the set, in place.
     */
    private void addMulilangTextFieldKey(IDataEntityType dt, Set<String> loadFieldKeys) {
		List<ISimpleProperty> simpleProps = dt.getProperties().getSimpleProperties(true);
		for(ISimpleProperty prop : simpleProps) {
			if(prop instanceof MuliLangTextProp) {
				loadFieldKeys.add(prop.getName());
			}
		}
	}

	/**
     * 检查前的准备工作.<br/>
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult opResult) {
    	// 检查是否持有单据意向锁
    	if (isOpenIntentLocks()) {
    		// With intent locks on, a missing submit intent stops the operation before any other
    		// check runs.
    		if (!checkIntentExist(SUBMITOP)) {
        		return false;
        	}
    	}
    	
        // Checks run in order: attachment upload, image or image-list upload, then the base
        // checks. Only one tip is shown, and empty rows are cleared only after every check has
        // passed, just before the invoke.
        boolean canContinue = true;
        // 检查附件上传中
        if (hasAttachmentUploading()) {
            this.getView().showTipNotification(ResManager.loadKDString("附件上传中，请稍后再试。",
                "Submit_1", "bos-entity-business", new Object[0]));
            canContinue = false;
        } else if (hasImgUploading() || hasImgListUploading()) {// 检查图片上传中
            this.getView().showTipNotification(ResManager.loadKDString("图片上传中，请稍后再试。",
                "Submit_2", "bos-entity-business", new Object[0]));
            canContinue = false;
        } else {
            canContinue = super.beforeInvokeOperation(opResult);
            if (canContinue) {
                this.getView().getModel().clearNoDataRow();
            }
        }
        return canContinue;
    }

    /**
     * 执行业务操作前，是否需要检查数据库版本号.<br/>
     * 
     * @return 执行业务操作前，是否需要检查数据库的版本号。
     * 
     *             true-需要检查 false-不需要检查
     */
    @Override
    protected boolean needCheckDBDataVersion() {
    	// Accepts a Boolean or any other value parsed as text. A missing parameter means false,
    	// and a text value counts as true only when it is "true" in any case.
    	Object enable = this.getParameter().getOrDefault("checkFormDataVersion", false);
    	return (enable instanceof Boolean) ? (Boolean)enable : Boolean.parseBoolean(enable.toString());
    }

    /**
     * 请求bos业务服务处理.<br/>
     * 
     * 在调用基类OperationServiceImpl的方法前，临时设置ModelTable的DataEntityType，为服务端设置单据编号做准备。
     */
    @Override
    protected OperationResult callBillOperationService() {
        // Uses the cached data entity. Its database state decides addNew, which also drives the
        // duplicate-submit guard and the later mutex handling.
        setTempAttachmentOption();
        // 取缓存中的数据实体
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);

        OperationResult opResult = new OperationResult();
        
        // 检查是否新增单据（临时数据实体）
        addNew = !dataEntity.getDataEntityState().getFromDatabase();
        
        // The duplicate guard applies only to new entities. On a repeat, a failed result returns
        // without calling the service, so the mark is not cleared here.
        if (addNew && !checkDuplicateSubmit()) {
            opResult.setSuccess(false);
            opResult.setMessage(ResManager.loadKDString("请勿重复提交。", "Submit_3",
                "bos-entity-business", new Object[0]));
            return opResult;
        }
        // The model table option is set and flexSave runs before either service call, so both the
        // pre-save and the submit see them.
        setModelTableOption();
        
        flexSave(dataEntity);
        
        OperationServiceImpl operationService = new OperationServiceImpl();
        boolean saveSuccess = false;
        try {
        	boolean dosubmit = true;
        	// If the pre-save fails or reports no saved primary keys, the submit is skipped and
        	// the save result is returned. A successful save sets saveSuccess, which selects the
        	// lighter refresh branch below if the submit then saves nothing.
        	String preSaveOpKey = getPreSaveOpKey();
    		if(StringUtils.isNotBlank(preSaveOpKey)) {
    			opResult = this.callPreSaveOperation(preSaveOpKey, new DynamicObject[] {dataEntity}, getOption());		
    			
    			if(opResult != null && (!opResult.isSuccess() || opResult.getSuccessPkIds().isEmpty())) {
    				dosubmit = false;
    			}else {
    				saveSuccess = true;
                	dosubmit = true;
    			}
    		}
    		
    		if(dosubmit) {
    			opResult = operationService.localInvokeOperation(getOperateKey(), new DynamicObject[] {dataEntity}, getOption());
    		}
        } catch (Exception e) {
            // An exception from either call clears the duplicate mark for new entities before
            // rethrowing, so the user can submit again.
            if (addNew) {
                // 异常时清除重复提交标记
                clearDuplicateSubmit();
            }
            throw e;
        }
        // A failed result also clears the mark. A successful submit keeps it, which blocks the
        // same new entity from being submitted twice.
        if (addNew && opResult != null && !opResult.isSuccess()) {
            // 失败时清除重复提交标记
            clearDuplicateSubmit();
        }

        // This is the full success path, taken whenever the returned result lists saved primary
        // keys.
        if (opResult != null && !opResult.getSuccessPkIds().isEmpty()) {
            // 先清除缓存
            clearAttsCache();
            // updateAttachment resets the removed-items flag, so the flag is read first and
            // restored afterwards.
            boolean removedItems = this.getView().getModel().getDataEntity().getDataEntityState().getRemovedItems(); // 记录原删除状态，更新附件时清除了该状态，与取消附件时的设置冲突，重新设置
            updateAttachment();
            getView().getModel().getDataEntity().getDataEntityState().setRemovedItems(removedItems);
            updateOperationFields(opResult);
            NavigationCache.addPKValue(this.getView(), dataEntity.getPkValue());
            // 修改页面参数的单据状态
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            if (showParameter instanceof BillShowParameter) {
                // A page whose bill status is still ADDNEW also counts as new.
                // afterInvokeOperation then requests the "modify" mutex for it.
                addNew = addNew || ((BillShowParameter) showParameter).getBillStatus() == BillOperationStatus.ADDNEW; // 有些页面没刷新重置，操作服务时状态为新增，再次提交时，不是addNew
                if (showParameter.getStatus() == OperationStatus.ADDNEW) {
                    showParameter.setStatus(OperationStatus.EDIT);
                }
                
                // Moves the page status from ADDNEW or EDIT to SUBMIT. cacheFormShowParameter must
                // follow, or the change would not reach the cached page parameters.
                if (((BillShowParameter) showParameter).getBillStatus() == BillOperationStatus.ADDNEW
                        || ((BillShowParameter) showParameter)
                            .getBillStatus() == BillOperationStatus.EDIT) { // 有些页面没刷新重置，操作服务时状态为初始状态
                    ((BillShowParameter) showParameter).setBillStatus(BillOperationStatus.SUBMIT);// 设置提交状态，云字段控制用
                    this.getView().cacheFormShowParameter(); // 页面参数有修改时需要调用，模型的api里是使用getPageId()判断缓存最新状态
                }
            }
        }else if(saveSuccess){ 
        	// 只做了预保存操作
            clearAttsCache();
            updateAttachment();
            updateOperationFields(opResult);
            NavigationCache.addPKValue(this.getView(), dataEntity.getPkValue());
            // 修改页面参数的单据状态
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            if (addNew && showParameter instanceof BillShowParameter) {            	
                if (((BillShowParameter) showParameter).getBillStatus() == BillOperationStatus.ADDNEW) { // 有些页面没刷新重置，操作服务时状态为初始状态
                	showParameter.setStatus(OperationStatus.EDIT);
                    ((BillShowParameter) showParameter).setBillStatus(BillOperationStatus.EDIT);
                    this.getView().cacheFormShowParameter(); // 页面参数有修改时需要调用，模型的api里是使用getPageId()判断缓存最新状态
                }
            } 
            
            // The save has persisted the data, so the page is marked unchanged to avoid a later
            // prompt about unsaved edits.
            getView().getModel().setDataChanged(false);
        }

        // Runs on success and failure alike, but not after the duplicate-submit return above.
        notifyListViewChanged();
        return opResult;
    }
    
    /**
     * 调用提交前的保存操作
     * 
     * @param saveOpKey
     * @param dataEntities
     * @param option
     */
    private OperationResult callPreSaveOperation(String saveOpKey, DynamicObject[] dataEntities, OperateOption option) {
    	// Wraps the save call in a trace span tagged with inputs and result. It returns null when
    	// the key is blank, and try-with-resources closes the span even if the save throws.
    	OperationResult operationResult = null;
		try (EntityTraceSpan span = EntityTracer.create("operate", "submit.callPreSaveOperation")) {
			boolean doSave = false;
			span.addLocaleTag("objs", dataEntities);
			span.addLocaleTag("ops", option);
			
			if (StringUtils.isNotBlank(saveOpKey)) {
				doSave = true;
		        OperationServiceImpl operationService = new OperationServiceImpl();
				operationResult = operationService.localInvokeOperation(saveOpKey, dataEntities, option);
			}
			span.addTag("preSave", String.valueOf(doSave));
			span.addLocaleTag("opResult", operationResult == null? "null" : operationResult);
			
			return operationResult;
		}
	}

	/**
     * 是否打开返回结果提示框.<br/>
     * 
     * 不打开返回结果提示框。为了实现 “提交并审核” 功能，在invokeNextOperation方法中本操作会发起审核请求，此时用户不应该知道。
     * 
     * @param operationResult 操作结果
     * @return 是否打开返回结果提示框
     */
    @Override
    protected boolean isShowMessage(OperationResult operationResult) {
        // On a successful submit that continues into audit, the message is suppressed, because
        // invokeNextOperation starts the audit right away.
        if (operationResult != null && operationResult.isSuccess() && isSubmitAndAudit()) {
            return false;
        }
        return super.isShowMessage(operationResult);
    }

    /**
     * 提交操作成功的后续处理： <br/>
     * 1. 判断是否“提交并审核”，如果是，那么需要发起审核请求。<br/>
     * 2. 如果不是“提交并审核”，那么判断是否“提交并新增”。<br/>
     */
    @Override
    protected void invokeNextOperation(OperationResult opResult) {
    	// Priority: user options (audit, new, or save-and-new), then bill parameters, then the
    	// "afterOperation" parameter, then the base class. List views skip the user options.
    	String nextOp = "";
    	// 从个人参数获取“提交并审核”和“提交并新增”参数值
    	if (!(getView() instanceof IListView)) {
    		DynamicObject opDyObj = ParameterHelper.getUserOption(RequestContext.get().getCurrUserId(), getEntityId());
    		if(opDyObj != null) {
    			Operations operations = EntityMetadataCache.getDataEntityOperations(getEntityId());
    			boolean submitAndAudit = (Boolean)opDyObj.get("submitandaudit");

    			Map<String, List<String>> allOperates = OperateUtils.getAllOperate(getEntityId());
    			List<String> auditOperate = allOperates.get("audit");
    			// A customized audit key replaces the list of candidate audit operations with that
    			// single key.
    			String cusDefAudit = operations == null ? "" : operations.getCustomizedOpKey("audit");
    			if (StringUtils.isNotBlank(cusDefAudit)) {
    				auditOperate = new ArrayList<>(1);
    				auditOperate.add(cusDefAudit);
    			}
    			// Audit is chosen only when exactly one candidate exists. With two audit
    			// operations and no customized key, control falls through to the new-operation
    			// checks.
    			if (submitAndAudit && (auditOperate != null) && auditOperate.size() == 1) {
    				// 提交并审核
    				nextOp = auditOperate.get(0);
    			} else {
    				List<String> newOperate = allOperates.get("new");
    				String cusDefAddNew = operations == null ? "" : operations.getCustomizedOpKey("new");
    				if (StringUtils.isNotBlank(cusDefAddNew)) {
						newOperate = new ArrayList<>(1);
						newOperate.add(cusDefAddNew);
					}
    				boolean submitAndNew = (Boolean)opDyObj.get("submitandnew");
    				if (newOperate != null && newOperate.size() == 1) {
    					if (submitAndNew) {
    						// 提交并新增
    						nextOp = newOperate.get(0);
    					} else {
    						// 保存并提交
    						boolean saveAndSubmit = (Boolean)opDyObj.get("saveandsubmit");
    						if (saveAndSubmit) {
    							boolean saveAndNew = (Boolean)opDyObj.get("saveandnew");
    							Object sourceOperateType = this.getView().getFormShowParameter().getCustomParam("source_operate_type");
    							// Save-and-new applies only when this submit was started by a
    							// save, which is recorded in the "source_operate_type" custom
    							// parameter.
    							if (saveAndNew && "save".equals(sourceOperateType)) {
    								// 保存并新增
        							nextOp = newOperate.get(0);
        						}
    						}
    					}
    				}
    			}
    		}
    	}

    	if (StringUtils.isNotBlank(nextOp)) {
    		Object sourceOperateType = this.getView().getFormShowParameter().getCustomParam("source_operate_type");
    		if(sourceOperateType == null) {
    			this.getView().getFormShowParameter().setCustomParam("source_operate_type", this.getType());
    		}
    		this.getView().invokeOperation(nextOp);
    	}
    	else {
    		String nextOperationKey = (String)getParameter().get("afterOperation");
    		String nextOperationByBillParam = getNextOperationByBillParam();
        	// The bill-parameter operation (audit or view) is used only after a successful submit.
        	// Otherwise an "afterOperation" of "view" on a BillView opens the view.
        	if(opResult != null && opResult.isSuccess() && StringUtils.isNotBlank(nextOperationByBillParam)){
        		this.getView().invokeOperation(nextOperationByBillParam);
        	}
        	else if(StringUtils.equals(nextOperationKey, "view") && this.getView() instanceof BillView) {
				getOperateLog().info(String.format("invokeNextOperation: %s", "view"));
				this.getView().invokeOperation("view");
			}
			else {
				super.invokeNextOperation(opResult);
			}
    	}
    	this.getView().getFormShowParameter().setCustomParam("source_operate_type", null);
    }
    
    // 获取单据下一个逻辑操作（审核或查看）
    private String getNextOperationByBillParam() {
    	// Audit takes precedence over view, so submit-and-audit suppresses submit-and-view.
    	String auditOperation = getNextOperationForAudit();
    	if(StringUtils.isNotBlank(auditOperation)) {
    		return auditOperation;
    	}
    	
    	return getNextOperationForView();  	
    }
    
    private String getNextOperationForView() {
    	if(!(this.getView() != null && this.getView() instanceof BillView)){
    		return "";
    	}

    	DynamicObject billParameter = getBillParam();
    	// Returns nothing for non-bill views or when the bill parameter lacks the option property.
    	if(billParameter == null || !billParameter.containsProperty("submitandview_option")) {
    		return "";
    	}
    	
    	final String submitAndViewOption = billParameter.getString("submitandview_option");
    	// 单据参数明确配置时以单据参数为准，否则参考系统参数和操作选项
    	if(!StringUtils.isBlank(submitAndViewOption) && !"default".equalsIgnoreCase(submitAndViewOption)){
    		return StringUtils.equalsIgnoreCase("open", submitAndViewOption) ? "view" : "";
    	}
    	if(isSubmitAndViewBySysParam()) {
    		return "view";
    	}
    	if(isSubmitAndViewByOperateOption()) {
    		return "view";
    	}
    			
    	return "";
    }
    
    /**
     * 检查控制参数
     * @return
     */
    private boolean isSubmitAndViewBySysParam() {
    	// Reads the "submitandviewsys" application parameter from the cache for the root parameter
    	// organization. Only a Boolean TRUE enables it, so text values do not count.
    	long rootOrgId = ServiceSvcFactory.getService(IParameterHelperService.class).getParamRootOrgId();
    	AppParam appParam =  new AppParam(DEVPORTAL_APP_ID, "15", rootOrgId, 0L);
        final Object submitAndViewSwitch = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "submitandviewsys");
        return Boolean.TRUE.equals(submitAndViewSwitch);
        
    }
    
    private boolean isSubmitAndViewByOperateOption() {
    	OperateOption option = getOption();
		// The "bos_submitandview" variable defaults to "false", and only "true" in any case
		// enables view.
		return option != null
				&& Boolean.TRUE.toString().equalsIgnoreCase(option.getVariableValue("bos_submitandview", "false"));
    	
    }
    
    private String getNextOperationForAudit() {
    	return isSubmitAndAudit()? getAuditOpKey() : "";
    }
    
    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
    	try {
	        // A failed operation with intent locks on releases and re-applies the intent on the
	        // view.
	        boolean openIntentLocks = MutexHelper.isOpenIntentLocks();
	        if (!opResult.isSuccess() && openIntentLocks) {
	            MutexHelper.releaseAndApplyIntent(this.getView(), new StringBuilder());
	        }
	        if (opResult.isSuccess()) {
	        	if(MutexHelper.isOpenIntentLocks()) {
	        		applyILockAfterOperate();
	        	}
	        	else {
	        		// Without intent locks, a new bill requests the "modify" mutex unless every
	        		// field's lock setting for SUBMIT needs none. An existing bill on a bill view
	        		// may release its mutex instead.
	        		if(addNew) {
	        			IClientViewProxy service = getView().getService(IClientViewProxy.class);
	                    FormRoot rootControl = (FormRoot) this.getView().getRootControl();
	                    if(!MutexHelper.allFieldWithRequiredLock(service, rootControl.getItems(), BillOperationStatus.SUBMIT, 
	                    		getView().getModel().getDataEntityType())) {    	
	                        this.requestMutex("modify");
	                    }
	                }
	                else {
	                    if(this.getView() instanceof IBillView) {
	                        releaseMutexByLock();
	                    }
	                }

	        		// The custom-data flag is read as text, so the mutex is released only when it
	        		// equals "true" in any case.
	        		if(Boolean.parseBoolean(opResult.getCustomData().getOrDefault("dataChangValidator.completed", "false"))) {
	        			MutexHelper.release(getView());
	        		}
	        	}
	        }
	        super.afterInvokeOperation(opResult);
    	}catch(Exception e) {
    		if (opResult != null && opResult.isSuccess() && this.getView() instanceof IBillView) {
                // 操作已成功但后续处理出现异常，更新缓存
	    		getView().getModel().updateCache();
	        }
    		throw e;
    	}
    }


	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Confirming the submit prompt refreshes the view, and any other answer does nothing.
		if(StringUtils.equals(e.getCallBackId(), SUBMITOP)) {
			if(e.getResult() == MessageBoxResult.Yes) {
				this.getView().invokeOperation("refresh"); // 刷新当前视图
			}
		}else if(StringUtils.equals(e.getCallBackId(), "savevalidator_refreshactionid")) {
			// For the save-validator callback, a closed event carrying opType "refresh" is built
			// and handled at once, whatever the message box result.
			SaveValidatorCloseCallBack cb = new SaveValidatorCloseCallBack();
			Map<String,Object> data = new HashMap<>(1);
            data.put("opType", "refresh");
			ClosedCallBackEvent event = new ClosedCallBackEvent(this.getView(), "savevalidator_refreshactionid", data);
			event.setView(this.getView());
			cb.closedCallBack(event);
		}
	}
	
    /**
     * Releases the mutex when the bill is in view status, or when every field's lock setting for
     * SUBMIT needs no mutex.
     */
    private void releaseMutexByLock() {
        boolean closeMutex = false;
        IClientViewProxy service = getView().getService(IClientViewProxy.class);
        int status = getBillStatus(service);
        
        if (BillOperationStatus.VIEW.getValue() == status) {
            closeMutex = true;
        }
        else {
        	FormRoot rootControl = (FormRoot) this.getView().getRootControl();
            closeMutex = MutexHelper.allFieldWithRequiredLock(service, rootControl.getItems(), BillOperationStatus.SUBMIT, 
                    getView().getModel().getDataEntityType());    		
        }
                
        // 浏览状态，或字段锁设置不需要提交申请锁时，释放互斥锁
        if (closeMutex) {
            MutexHelper.release(getView());
        }
    }
    
	/**
     * 获取单据状态，接口读取控件元状态
     * @param clientViewProxy
     * @return
     */
    private int getBillStatus(IClientViewProxy clientViewProxy) {
        // Starts from the page status value. A status held in the control meta state takes
        // priority if it is an Integer, and a non-Integer value keeps the page value.
        int status = this.getView().getFormShowParameter().getStatusValue();
        BillStatusProp statusProp = null;
        Map<String, Object> metaStatusMap = clientViewProxy.getControlMetaState("status");
        if (metaStatusMap != null && metaStatusMap.containsKey("status")) {
            Object staObj = metaStatusMap.get("status");
            if (staObj instanceof Integer) {
                status = (int) staObj;
            }
        }else {
            // Only when the meta state has no status is the bill status field read from the data
            // entity and converted.
            MainEntityType mainEntityType = this.getView().getModel().getDataEntityType();
            if(mainEntityType instanceof BillEntityType) {
                String billStatusKey = ((BillEntityType)mainEntityType).getBillStatus();
                if(StringUtils.isNotBlank(billStatusKey)) {
                    statusProp =(BillStatusProp) mainEntityType.getProperty(billStatusKey);
                }
            }
            
            if(statusProp != null) {
                String dbStatus = (String)statusProp.getValue(this.getView().getModel().getDataEntity());
                status = convertStatus(dbStatus);
            }
            
        }

        return status;
    }
    
    /***
     * 将单据状态字符串转为数值
     * @param status
     * @return
     */
    private int convertStatus(String status) {
    	// Maps the status letter or word to its BillOperationStatus value, and any other text
    	// gives 0. For example, "B" or "submit" gives SUBMIT, and "C" or "audit" gives AUDIT.
    	int result = 0;
        switch (status) {
            case "A":
            case "new":
            	result = BillOperationStatus.ADDNEW.getValue();
                break;
            case "edit":
            	result = BillOperationStatus.EDIT.getValue();
                break;
            case "view":
            	result = BillOperationStatus.VIEW.getValue();
                break;
            case "B":
            case "submit":
            	result = BillOperationStatus.SUBMIT.getValue();
                break;
            case "C":
            case "audit":
            	result = BillOperationStatus.AUDIT.getValue();
                break;
            default:
            	break;
        }
    	
        return result;
    }
}
