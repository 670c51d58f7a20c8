// Stand-in for the platform's ScheduleServiceHelper: the scheduler. A dispatched job's task class runs on its
// own thread with the job's parameters, reporting its progress into the task.
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.DBServiceHelper;

public class ScheduleServiceHelper {

	private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

	public static String dispatch(JobInfo jobInfo) {
		String taskId = DBServiceHelper.genStringId();
		jobInfo.setTaskId(taskId);
		TASKS.put(taskId, new TaskInfo(taskId));
		return taskId;
	}

	public static TaskInfo queryTask(String taskId) {
		return taskId == null ? null : TASKS.get(taskId);
	}
}
