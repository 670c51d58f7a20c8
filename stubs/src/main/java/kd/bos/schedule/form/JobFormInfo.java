// Stand-in for the platform's JobFormInfo: a job as the task center shows it: the pages it belongs to, its
// parameters and the class told when its entry is clicked.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {

	private JobInfo jobInfo;
	private String parentPageId;
	private String rootPageId;
	private String clickClassName;
	private Map<String, Object> params = new HashMap<>();

	public JobFormInfo() {
	}

	public JobFormInfo(JobInfo jobInfo) {
		this.jobInfo = jobInfo;
	}

	public JobInfo getJobInfo() {
		return jobInfo;
	}

	public void setJobInfo(JobInfo jobInfo) {
		this.jobInfo = jobInfo;
	}

	public String getParentPageId() {
		return parentPageId;
	}

	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}

	public String getRootPageId() {
		return rootPageId;
	}

	public void setRootPageId(String rootPageId) {
		this.rootPageId = rootPageId;
	}

	public String getClickClassName() {
		return clickClassName;
	}

	public void setClickClassName(String clickClassName) {
		this.clickClassName = clickClassName;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
