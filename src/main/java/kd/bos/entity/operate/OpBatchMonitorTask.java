package kd.bos.entity.operate;

/**
 * The scheduled task that watches a batch run moved to the background.
 */
public class OpBatchMonitorTask {
}
