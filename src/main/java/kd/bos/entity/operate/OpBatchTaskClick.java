/*
 * Handles clicks on, and release of, the background task entry created when a batch operation is
 * moved to the background. While the scheduled task runs, a click reopens a progress form. Once it
 * ends, a completed executer's result is either re-applied to the original list through its
 * operation or shown directly, and then the cached state and the client task entry are removed; an
 * incomplete one opens a result form instead. Release clears the cache of an ended task or sets
 * the cancel flag of a running one.
 */
package kd.bos.entity.operate;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.schedule.form.event.ClickEventArgs;

public class OpBatchTaskClick extends AbstractTaskClick {

	@Override
	public void click(ClickEventArgs e) {
		super.click(e);
		TaskInfo taskInfo = this.queryTask();
		IFormView view =  this.getParentView();
		// When the parent view is gone, forms open on the main view instead.
		if(view == null){
			view = this.getMainView();
		}
		if (!taskInfo.isTaskEnd()) {
			// An already open progress form is left as is rather than opened twice.
			if (this.isExistProgressForm()) {// 进度界面已打开，不再重复打开

				return;
			}
			JobFormInfo jobFormInfo = this.getJobFormInfo();
			if (view == null || jobFormInfo == null) {
				this.getMainView().showMessage(ResManager.loadKDString("启动导出任务的列表界面已关闭，无法再打开导出进度界面。",
						"OpBatchTaskClick_0", "bos-entity-business"));
				return;
			}
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bos_opbatchprogress");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.getCustomParams().putAll(jobFormInfo.getParams());
			// Passes the scheduled task id so the progress form can query that task.
			showParameter.getCustomParams().put("schtaskid", taskInfo.getId());
			view.showForm(showParameter);
			this.setProgressPageId(showParameter.getPageId());
			this.getMainView().sendFormAction(view);// 重新渲染前端页面
		} else {
			JobFormInfo jobFormInfo = this.getJobFormInfo();
			String executorTaskId = (String) jobFormInfo.getParams().get("opexecutortaskid");
			boolean completed = OpBatchExecuter.isCompleted(executorTaskId);
			if (completed) {
				Map<String, Object> params = jobFormInfo.getParams();
				String listPageId = (String) params.get("listpageid");
				// The list page id was recorded when the job was dispatched; a null view means
				// that list page no longer exists in the session.
				IFormView listView = SessionManager.getCurrent().getView(listPageId);
				String opResultStr = OpBatchExecuter.getOperationResult(executorTaskId);
				if (listView == null) {
					//列表界面已不存在，直接显示操作结果
					OperationResult operationResult = (OperationResult) DataEntitySerializer.deSerializerFromString(
							OpBatchExecuter.getOperationResult(executorTaskId), OrmUtils.getDataEntityType(OperationResult.class));
					view.showOperationResult(operationResult);
					getMainView().sendFormAction(view);
				} else {
					// Rebuilds the same option as the foreground path, adding the result and the
					// completed flag, so the list's operation handles the result exactly as after
					// a foreground run.
					Map<String, String> vars = (Map<String, String>) params.get("operateoption");
					OperateOption option = OperateOption.create();
					if (vars != null) {
						for (Map.Entry<String, String> entry : vars.entrySet()) {
							option.setVariableValue(entry.getKey(), entry.getValue());
						}
					}
					option.setVariableValue("permissionentityid", (String) params.get("permissionentityid"));
					option.setVariableValue("batchop_result", opResultStr);
					option.setVariableValue("batchop_completed", String.valueOf(true));
					//列表界面仍存在，在列表上执行操作以处理结果
					listView.invokeOperation((String) params.get("opkey"), option);
					getMainView().sendFormAction(listView);				
				}
				String schTaskId = jobFormInfo.getJobInfo().getTaskId();
				//删除缓存的队列
				OpBatchExecuter.clearCache(executorTaskId);
				TaskClientProxy.delTask(this.getMainView(), schTaskId);
			} else {
				// The task ended without the completed flag being set, so the result form is
				// opened instead of applying a result.
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("bos_opbatchresult");// 打开生成的结果表
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.getCustomParams().putAll(jobFormInfo.getParams());
				showParameter.getCustomParams().put("schtaskid", taskInfo.getId());
				view.showForm(showParameter);
				this.getMainView().sendFormAction(view);
			}
		}
	}
	
	@Override
	public boolean release() {
		TaskInfo taskInfo = this.queryTask();
		JobFormInfo jobFormInfo = this.getJobFormInfo();
		String executorTaskId = (String) jobFormInfo.getParams().get("opexecutortaskid");
		if (taskInfo == null || taskInfo.isTaskEnd()) {
			OpBatchExecuter.clearCache(executorTaskId);
			return true;
		} 
		
		if (taskInfo != null && !taskInfo.isTaskEnd()) {//已后台执行，取消执行
			OpBatchExecuter.setCancel(executorTaskId, true);
		}
		return false;
		
	}
}
