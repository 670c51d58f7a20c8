// Stand-in for the platform's AbstractTaskClick: what the task center calls when a task entry is clicked or released.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class AbstractTaskClick {

	private JobFormInfo jobFormInfo;
	private IFormView mainView;
	private String progressPageId;

	/** Host: the entry's job and the page of the task center. */
	public void setContext(JobFormInfo jobFormInfo, IFormView mainView) {
		this.jobFormInfo = jobFormInfo;
		this.mainView = mainView;
	}

	public void click(ClickEventArgs e) {
	}

	public boolean release() {
		return true;
	}

	public JobFormInfo getJobFormInfo() {
		return jobFormInfo;
	}

	public TaskInfo queryTask() {
		return ScheduleServiceHelper.queryTask(jobFormInfo.getJobInfo().getTaskId());
	}

	public IFormView getMainView() {
		return mainView;
	}

	public IFormView getParentView() {
		return SessionManager.getCurrent().getView(jobFormInfo.getParentPageId());
	}

	public boolean isExistProgressForm() {
		return SessionManager.getCurrent().getView(progressPageId) != null;
	}

	public void setProgressPageId(String progressPageId) {
		this.progressPageId = progressPageId;
	}
}
