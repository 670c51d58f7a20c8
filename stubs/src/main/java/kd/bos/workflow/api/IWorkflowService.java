// Stand-in for the platform's IWorkflowService: the workflow's say before an operation runs.
package kd.bos.workflow.api;

import java.util.Map;

public interface IWorkflowService {

	boolean handleWfDialogStrategy(Object context, Object operation, Map<String, Object> params);
}
