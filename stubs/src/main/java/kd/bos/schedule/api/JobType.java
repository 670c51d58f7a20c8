// Stand-in for the platform's JobType: when a scheduled job runs.
package kd.bos.schedule.api;

public enum JobType {
	REALTIME
}
