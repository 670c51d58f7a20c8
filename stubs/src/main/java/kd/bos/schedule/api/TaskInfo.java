// Stand-in for the platform's TaskInfo: a running job's task: its progress and whether it has ended.
package kd.bos.schedule.api;

public class TaskInfo {

	private final String id;
	private volatile int progress;
	private volatile String desc;
	private volatile boolean taskEnd;
	private volatile boolean stopRequested;

	public TaskInfo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public boolean isTaskEnd() {
		return taskEnd;
	}

	public void setTaskEnd(boolean taskEnd) {
		this.taskEnd = taskEnd;
	}

	public boolean isStopRequested() {
		return stopRequested;
	}

	public void setStopRequested(boolean stopRequested) {
		this.stopRequested = stopRequested;
	}
}
