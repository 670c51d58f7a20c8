// Stand-in for the platform's BackgroundTaskSubscriber: waits for a background task to end, then tells the page
// that started it.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BackgroundTaskSubscriber implements Runnable {

	private final RequestContext context;
	private final JobFormInfo jobFormInfo;
	private final String taskId;

	public BackgroundTaskSubscriber(RequestContext context, JobFormInfo jobFormInfo, String taskId) {
		this.context = context;
		this.jobFormInfo = jobFormInfo;
		this.taskId = taskId;
	}

	@Override
	public void run() {
		RequestContext.copyAndSet(context);
		TaskInfo task = ScheduleServiceHelper.queryTask(taskId);
		while (task != null && !task.isTaskEnd()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		IFormView view = SessionManager.getCurrent().getView(jobFormInfo.getParentPageId());
		if (view != null) {
			view.showTipNotification("后台任务已完成：" + jobFormInfo.getJobInfo().getName());
		}
	}
}
