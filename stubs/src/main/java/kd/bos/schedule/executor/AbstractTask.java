// Stand-in for the platform's scheduled task: the scheduler makes it by class name and runs execute on its own
// thread; the task reports its progress and is told when someone asks it to stop.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {

	private TaskInfo taskInfo;

	/** Host: the task the scheduler runs this for. */
	public void setTaskInfo(TaskInfo taskInfo) {
		this.taskInfo = taskInfo;
	}

	public abstract void execute(RequestContext requestContext, Map<String, Object> params);

	public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
		taskInfo.setProgress(progress);
		taskInfo.setDesc(desc);
	}

	public boolean isStop() {
		return taskInfo.isStopRequested();
	}
}
