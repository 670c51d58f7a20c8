// Stand-in for the platform's JobInfo: a job for the scheduler: the task class it runs, with whose rights and which parameters.
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {

	private String name;
	private JobType jobType;
	private long runByUserId;
	private Lang runByLang;
	private String appId;
	private String taskClassname;
	private String taskId;
	private Map<String, Object> params = new HashMap<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public JobType getJobType() {
		return jobType;
	}

	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}

	public long getRunByUserId() {
		return runByUserId;
	}

	public void setRunByUserId(long runByUserId) {
		this.runByUserId = runByUserId;
	}

	public Lang getRunByLang() {
		return runByLang;
	}

	public void setRunByLang(Lang runByLang) {
		this.runByLang = runByLang;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getTaskClassname() {
		return taskClassname;
	}

	public void setTaskClassname(String taskClassname) {
		this.taskClassname = taskClassname;
	}

	/** The task the scheduler made for the job. */
	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
