package kd.bos.entity.operate;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

/**
 * The scheduled task that watches a batch run moved to the background. The run itself goes on in
 * the executer's thread; this task mirrors its progress and tip until the run is finished, and
 * turns a request to stop the task into a cancel of the run, whose remaining batches then come back
 * as cancelled. It leaves the run's state to whoever reads it after the task has ended.
 */
public class OpBatchMonitorTask extends AbstractTask {

	private static final long POLL_MILLIS = 100;

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) {
		String executorTaskId = (String) params.get("opexecutortaskid");
		boolean cancelled = false;
		while (!OpBatchExecuter.isFinished(executorTaskId)) {
			if (!cancelled && isStop()) {
				OpBatchExecuter.setCancel(executorTaskId, true);
				cancelled = true;
			}
			feedbackProgress(OpBatchExecuter.getProgress(executorTaskId),
					OpBatchExecuter.getProgressTip(executorTaskId), null);
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		feedbackProgress(OpBatchExecuter.getProgress(executorTaskId), OpBatchExecuter.getProgressTip(executorTaskId),
				null);
	}
}
