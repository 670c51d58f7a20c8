/*
 * Runs a list operation over many primary keys in batches on a background thread, inside a modal
 * progress form, and then hands the result back to the list. The static entry point packs the
 * operation's entity, key, ids, selected rows, option variables and batch size into the form's
 * custom parameters, and the private getters read them back. The first progress poll creates a
 * task id, submits an OpBatchExecuter and stores the id in the page cache. Later polls read the
 * executer's shared status by that id. The user may instead move the run to a scheduled monitor
 * job, after which polling stops and closing no longer cancels.
 */
package kd.bos.entity.operate;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 表单类型标准列表批量操作插件
 */
public class OpBatchExecutePlugin extends AbstractFormPlugin implements ProgresssListener {
	private final static Log log = LogFactory.getLog(OpBatchExecutePlugin.class);

	private static final String FORMID_OPBATCHEXECUTE = "bos_opbatchexecute";

	private static final String ENTITY_NUMBER = "entitynumber";
	private static final String OP_KEY = "opkey";
	private static final String PK_IDS = "pkids";
	private static final String LIST_SELECTED_ROWS = "listselectedrows";
	private static final String OPERATE_OPTION = "operateoption";
	private static final String BATCH_SIZE = "batchsize";
	private static final String PERMISSION_ENTITYID = "permissionentityid";
	private static final String OP_NAME = "opname";
	private static final String ENABLERUNBACKGROUND = "enablerunbackground";

	private static final String KEY_PROGRESSBAR = "progressbarap";
	private static final String KEY_LBLPROGRESS = "lblprogress";

	/**
	 * Page-cache key for the executer task id; a blank value means no executer has been submitted
	 * yet.
	 */
	private static final String CACHEKEY_TASKID = "taskid";
	private static final String BTN_CANCELOP = "cancelop";
	private static final String BTN_TOBACKGROUND = "tobackground";
	private static final String CACHEKEY_JOBFORMINFO = "cachekey_jobforminfo";

	/**
	 * Shared by every form of this class in the process, so at most five batch runs execute at
	 * once and further ones queue.
	 */
	private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("OpBatchExecuter", 5);

	/**
	 * Opens the progress form as a modal child of the operation's view. Ids travel as an array and
	 * selected rows as JSON so both fit in custom parameters. The background flag is only passed
	 * for list views, and the app id is only applied when it is neither blank nor "bos".
	 */
	public static void showOpBatchForm(DefaultEntityOperate op) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FORMID_OPBATCHEXECUTE);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.getCustomParams().put(ENTITY_NUMBER, op.getEntityId());
		showParameter.getCustomParams().put(OP_KEY, op.getOperateKey());
		showParameter.getCustomParams().put(PK_IDS, op.getOperateIds().toArray());
		showParameter.getCustomParams().put(LIST_SELECTED_ROWS,
				SerializationUtils.toJsonString(op.getListSelectedData()));
		showParameter.getCustomParams().put(OPERATE_OPTION, op.getOption().getVariables());
		showParameter.getCustomParams().put(BATCH_SIZE, op.getBatchSize());
		showParameter.getCustomParams().put(PERMISSION_ENTITYID, op.getPermissionEntityId());
		showParameter.getCustomParams().put(OP_NAME, String.valueOf(op.getOperateName()));
		if(op.getOption()!=null){
			String splitSetting = op.getOption().getVariableValue("batchop_pkbatchsetting", "");
			if(StringUtils.isNotBlank(splitSetting)){
				showParameter.getCustomParams().put("batchop_pkbatchsetting", splitSetting);
			}
		}
		if(op.getView() instanceof ListView){
			showParameter.getCustomParams().put(ENABLERUNBACKGROUND, op.getOption().getVariableValue(ENABLERUNBACKGROUND, "true"));
		}
		String appId = op.getView().getFormShowParameter().getServiceAppId();
		if(StringUtils.isNotBlank(appId) && !StringUtils.equalsIgnoreCase("bos", appId)){
			showParameter.setAppId(appId);
		}
		op.getView().showForm(showParameter);
	}

	/**
	 * 注册事件
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering this plugin makes the framework call onProgress on each poll while the bar
		// is running.
		ProgressBar bar = getView().getControl(KEY_PROGRESSBAR);
		bar.addProgressListener(this);// 注册进度条的监听，因为要定时刷新
		addClickListeners(BTN_CANCELOP, BTN_TOBACKGROUND);
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// An absent flag counts as "true"; any value other than "true" (case-insensitive) parses
		// to false and hides the background button.
		Boolean enable = Boolean.parseBoolean(String.valueOf(getView().getFormShowParameter().getCustomParams()
				.getOrDefault(ENABLERUNBACKGROUND, "true")));
		if(!enable){
			this.getView().setVisible(false, BTN_TOBACKGROUND);
		}
		// Only starts the bar; the executer itself is submitted by the first onProgress poll.
		start();
	}

	@Override
	public void onProgress(ProgressEvent evt) {
		String taskId = getTaskId();
		if (StringUtils.isBlank(taskId)) {
			// 此时还未保存taskId，说明还未开启任务，开启批量执行任务
			taskId = DBServiceHelper.genStringId();
			OpBatchExecuter executer = new OpBatchExecuter(taskId, getEntityNumber(), getOpKey(), getPKIds(),
					getOption(), getBatchSize());
			executer.setListSelectedRows(getListSelectedRows());
			executeTask(executer);
			// Stored after submission, so every later poll takes the status branch instead of
			// submitting again.
			setTaskId(taskId);
		} else {
			// Statuses come from OpBatchExecuter's store keyed by task id. The checks run in
			// priority order: background handoff, completed, error, interaction, finished, then
			// plain progress.
			boolean completed = OpBatchExecuter.isCompleted(taskId);
			boolean finished = OpBatchExecuter.isFinished(taskId);
			boolean isInteraction = OpBatchExecuter.isInteraction(taskId);
			boolean isError = OpBatchExecuter.isError(taskId);

			ProgressBar bar = this.getControl(KEY_PROGRESSBAR);
			if(Boolean.parseBoolean(getPageCache().get("startAsyncMonitorTask"))){	
				//现已转入后台执行，不再轮询进度
				return;
			}else if (completed) {//表示已执行完成
				// 进度条关闭前，先处理操作结果
				complete();
				// 需要关闭进度条，否则页面一直不消失
				bar.stop();
			} else if (isError) {
				//存在错误，结束任务
				IFormView parentView = getParentView();
				// The error is shown on the parent, and the form action is pushed there, because
				// this form is being closed.
				parentView.showErrMessage(OpBatchExecuter.getErrorMessage(taskId), "");
				getView().sendFormAction(parentView);
				getView().close();
				bar.stop();
			} else if (isInteraction) {
				//已完成某部分的执行，需要前台弹出交互后再进行后续执行
				OpBatchExecuter.setFinished(taskId, false);
				OpBatchExecuter.setInteraction(taskId, false);// 交互结果已处理，重置标志
				interaction();
			}
			else if (finished) {
				getView().close();
				bar.stop();
			} else {
				int progress = OpBatchExecuter.getProgress(taskId);
				String tip = OpBatchExecuter.getProgressTip(taskId);
				// For example, if the executer reports 100 before its completed flag is read, 99
				// is shown and polling continues until the completed branch closes the form.
				if (progress >= 100) {
					// 当进度为等于100时，前台会停止定时获取进度功能
					progress = 99;
				}
				evt.setProgress(progress);
				if (StringUtils.isNotBlank(tip)) {
					setProgressTip(tip);
				}
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String taskId = getTaskId();
		if (StringUtils.isBlank(taskId)) {
			return;
		}
		if(Boolean.parseBoolean(getPageCache().get("startAsyncMonitorTask"))){
			//现已转后台执行，不能取消
			log.info("已转后台执行");
			return;
		}
		boolean finished = OpBatchExecuter.isFinished(taskId);
		if(finished){
			//已执行完成，关闭单据时，清除缓存信息
			OpBatchExecuter.clearCache(taskId);
		}else{
			OpBatchExecuter.setCancel(taskId, true);
			e.setCancel(true);
		}
	}

	/**
	 * Refuses with a tip until the executer reports that it has started. It then dispatches a
	 * monitor job carrying the executer id, parent list page id and operation parameters, and
	 * records the job's JobFormInfo against the executer id. It registers the job with the task
	 * client unless it is already there, and starts a subscriber that notifies when the job ends.
	 */
	private void startMonitorTask() {
		String opExecutorTaskId = getTaskId();
		if (StringUtils.isBlank(opExecutorTaskId) || !OpBatchExecuter.isTaskStarted(opExecutorTaskId)) {
			//任务还在准备中，暂时不做处理
			this.getView()
			.showTipNotification(ResManager.loadKDString("任务正在生成中，请稍候。", "OpBatchExecutePlugin_1", "bos-entity-business"));
			return;
		}
		Map<String, Object> params = new HashMap<>(10);
		Map<String, Object> formshowParams = this.getView().getFormShowParameter().getCustomParams();
		params.put("opexecutortaskid", opExecutorTaskId);
		params.put("listpageid", getView().getFormShowParameter().getParentPageId());
		params.put(ENTITY_NUMBER, formshowParams.get(ENTITY_NUMBER));
		params.put(OP_KEY, formshowParams.get(OP_KEY));
		params.put(OPERATE_OPTION, formshowParams.get(OPERATE_OPTION));
		params.put(PERMISSION_ENTITYID, formshowParams.get(PERMISSION_ENTITYID));
		params.put(OP_NAME, formshowParams.get(OP_NAME));
		JobFormInfo jobFormInfo = buildMonitorJobFormInfo(params);
		String monitorTaskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
		OpBatchExecuter.setMonitorJobFormInfo(opExecutorTaskId, jobFormInfo);
		TaskInfo taskInfo = ScheduleServiceHelper.queryTask(monitorTaskId);
		if (!TaskClientProxy.isExistTask(monitorTaskId)) {
			TaskClientProxy.addTask(getView(), jobFormInfo, taskInfo);
			// 启动后台订阅线程，当任务完成时，弹出通知框
			BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo,
					monitorTaskId);
			ThreadPools.executeOnce("task-background-monitor", subscriber);
		}
		IFormView parentView = getParentView();
		// 标记已转后台执行
		getPageCache().put("startAsyncMonitorTask", "true");
		parentView.showTipNotification(
				ResManager.loadKDString("任务已后台运行，请勿关闭列表。", "OpBatchExecutePlugin_2", "bos-entity-business"));
		getView().sendFormAction(parentView);
		getView().close();
		ProgressBar bar = this.getControl(KEY_PROGRESSBAR);
		bar.stop();//终止进度条轮询
	}

	@Override
	public void click(EventObject evt) {
		if (evt.getSource() instanceof Button) {
			Button btn = (Button) (evt.getSource());
			switch (btn.getKey()) {
			case BTN_CANCELOP:
				this.getView().close();
				break;
			case BTN_TOBACKGROUND:
				startMonitorTask();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Builds a realtime job running OpBatchMonitorTask under the current user and language. The
	 * same params go on both the job and the form info, so OpBatchTaskClick can read
	 * opexecutortaskid, listpageid, opkey and the option variables when the task entry is clicked.
	 */
	private JobFormInfo buildMonitorJobFormInfo(Map<String, Object> customParams) {
		JobInfo jobInfo = new JobInfo();
		jobInfo.setName(String.format("%s-%s", getParentView().getFormShowParameter().getCaption(), getOperateName()));
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
		jobInfo.setTaskClassname(OpBatchMonitorTask.class.getName());
		jobInfo.setParams(customParams);
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setParentPageId(getView().getFormShowParameter().getParentPageId());
		jobFormInfo.setRootPageId(getView().getFormShowParameter().getRootPageId());
		jobFormInfo.getParams().putAll(customParams);
		jobFormInfo.setClickClassName(OpBatchTaskClick.class.getName());
		return jobFormInfo;
	}

	/**
	 * 启动进度条
	 */
	private void start() {
		String entityNumber = getEntityNumber();
		// Without an entity number the bar never starts, so onProgress is never called and no task
		// is submitted.
		if (StringUtils.isBlank(entityNumber)) {
			return;
		}

		ProgressBar bar = getView().getControl(KEY_PROGRESSBAR);
		bar.start();
		setProgressTip(ResManager.loadKDString("待处理的数据比较多，正在分批...", "OpBatchExecutePlugin_0", "bos-entity-business"));
	}

	/**
	 * 在线程池中执行批量操作任务
	 */
	protected void executeTask(OpBatchExecuter executer) {
		threadPool.execute(executer);
	}

	/**
	 * Answers the executer's interaction with Yes under the option variable "sponsor" without
	 * showing any prompt, then resumes.
	 */
	private void interaction() {
		ProgressBar bar = getView().getControl(KEY_PROGRESSBAR);
		continueExecute("sponsor", MessageBoxResult.Yes.toString());
	}
	
	/**
	 * Builds a new executer under the same task id and inputs, so it keeps updating the same
	 * status entries the polls read. It also carries a copy of the option holding the interaction
	 * answer.
	 */
	private void continueExecute(String sponsor, String interactionResult) {
		ProgressBar bar = getView().getControl(KEY_PROGRESSBAR);
		String taskId = getTaskId();
		OpBatchExecuter executer = new OpBatchExecuter(taskId, getEntityNumber(), getOpKey(), getPKIds(), getOption(),
				getBatchSize());
		executer.setListSelectedRows(getListSelectedRows());
		OperateOption option = getOption().copy();
		option.setVariableValue(sponsor, interactionResult);
		executer.setInteractionOption(option);

		executeTask(executer);
	}

	/**
	 * Re-invokes the original operation on the parent list, with batchop_result holding the
	 * serialized result and batchop_completed set to true, so the operation processes the result
	 * there. With a blank result, the form only closes.
	 */
	private void complete() {
		String taskId = getTaskId();
		String result = OpBatchExecuter.getOperationResult(taskId);
		if (StringUtils.isNotBlank(result)) {
			OperateOption option = getOption();
			option.setVariableValue("batchop_result", result);
			option.setVariableValue("batchop_completed", String.valueOf(true));
			IFormView parentView = getParentView();
			parentView.invokeOperation(getOpKey(), option);
			getView().sendFormAction(parentView);
		}
		getView().close();
	}

	protected IFormView getParentView() {
		return getView().getParentView();
	}

	private String getTaskId() {
		return this.getPageCache().get(CACHEKEY_TASKID);
	}

	private void setTaskId(String taskId) {
		this.getPageCache().put(CACHEKEY_TASKID, taskId);
	}

	private String getEntityNumber() {
		return (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
	}

	private String getOpKey() {
		return (String) this.getView().getFormShowParameter().getCustomParam(OP_KEY);
	}
	
	private String getOperateName() {
		return (String) this.getView().getFormShowParameter().getCustomParam(OP_NAME);
	}

	@SuppressWarnings("unchecked")
	private Set<Object> getPKIds() {
		List<Object> ids = (List<Object>) this.getView().getFormShowParameter().getCustomParam(PK_IDS);
		Set<Object> set = new LinkedHashSet<Object>(16);
		for (Object id : ids) {
			if (id instanceof Integer) {
				set.add(((Integer) id).longValue());
			} else {
				set.add(id);
			}
		}
		return set;
	}

	private ListSelectedRowCollection getListSelectedRows() {
		String str = (String) this.getView().getFormShowParameter().getCustomParam(LIST_SELECTED_ROWS);
		if (StringUtils.isBlank(str)) {
			return new ListSelectedRowCollection();
		} else {
			return SerializationUtils.fromJsonString(str, ListSelectedRowCollection.class);
		}
	}

	@SuppressWarnings("unchecked")
	private OperateOption getOption() {
		OperateOption option = OperateOption.create();
		Map<String, String> vars = (Map<String, String>) this.getView().getFormShowParameter()
				.getCustomParam(OPERATE_OPTION);
		if (vars != null) {
			for (Map.Entry<String, String> entry : vars.entrySet()) {
				option.setVariableValue(entry.getKey(), entry.getValue());
			}
		}
		option.setVariableValue("permissionentityid",
				(String) this.getView().getFormShowParameter().getCustomParam(PERMISSION_ENTITYID));
		return option;
	}

	private int getBatchSize() {
		return (Integer) this.getView().getFormShowParameter().getCustomParam(BATCH_SIZE);
	}

	private void setProgressTip(String tip) {
		Label lblTip = (Label) this.getControl(KEY_LBLPROGRESS);
		lblTip.setText(tip);
	}

}
