// Stand-in for the platform's TaskClientProxy: the task center's entries of background tasks, with their click classes.
package kd.bos.schedule.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {

	private static final Map<String, JobFormInfo> TASKS = new LinkedHashMap<>();

	public static synchronized boolean isExistTask(String taskId) {
		return TASKS.containsKey(taskId);
	}

	public static synchronized void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
		TASKS.put(taskInfo.getId(), jobFormInfo);
	}

	public static synchronized void delTask(IFormView view, String taskId) {
		TASKS.remove(taskId);
	}

	/** Host: the entries, task id to job. */
	public static synchronized Map<String, JobFormInfo> getTasks() {
		return new LinkedHashMap<>(TASKS);
	}
}
