// Stand-in for the platform's ScheduleServiceHelper: the scheduler. A dispatched job's task class runs on its
// own thread with the job's parameters, reporting its progress into the task.
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPools;

public class ScheduleServiceHelper {

	private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

	public static String dispatch(JobInfo jobInfo) {
		String taskId = DBServiceHelper.genStringId();
		jobInfo.setTaskId(taskId);
		TaskInfo taskInfo = new TaskInfo(taskId);
		TASKS.put(taskId, taskInfo);
		AbstractTask task = (AbstractTask) TypesContainer.createInstance(jobInfo.getTaskClassname());
		task.setTaskInfo(taskInfo);
		RequestContext context = RequestContext.get();
		ThreadPools.executeOnce("schedule-" + taskId, () -> {
			RequestContext.copyAndSet(context).setCurrUserId(jobInfo.getRunByUserId());
			try {
				task.execute(RequestContext.get(), jobInfo.getParams());
			} finally {
				taskInfo.setTaskEnd(true);
			}
		});
		return taskId;
	}

	/** Host: the task center asks a running task to stop. */
	public static void stopTask(String taskId) {
		TASKS.get(taskId).setStopRequested(true);
	}

	public static TaskInfo queryTask(String taskId) {
		return taskId == null ? null : TASKS.get(taskId);
	}
}
