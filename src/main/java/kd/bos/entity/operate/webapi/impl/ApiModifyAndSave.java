/*
 * Lets the modify API also save. Before the operation, bill mutex locks are taken for all source
 * rows in one batch, and the operation option's isStrict variable defaults to false. Both steps
 * are skipped when the request option "mutex_ignoremodify" parses as true.
 */
package kd.bos.entity.operate.webapi.impl;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.operate.result.OperationResult;

class ApiModifyAndSave extends ApiModify {

    private static final String OPTION_IGNORE_MUTEX = "mutex_ignoremodify";//前端操作参数：忽略互斥

    /**
     * 判断前端是否忽略互斥
     */
    private boolean isIgnoreMutex(){
        // A missing option map, a missing key or any value whose string is not "true"
        // (case-insensitive, per Boolean.parseBoolean) all give false, so locking stays on by
        // default.
        Map<String, Object> option = this.getOption();
        if (option != null) {
            Object paramValue = option.get(OPTION_IGNORE_MUTEX);
            if (paramValue != null) {
                return Boolean.parseBoolean(paramValue.toString());
            }
        }
        return false;
    }

    @Override
    protected boolean isCallOperation() {
        return true;
    }

    /**
     * 创建操作参数
     */
    @Override
    protected OperateOption createOpOption(){
        OperateOption option = super.createOpOption();
        // A caller-supplied isStrict is never overwritten, and ignoring the mutex leaves the
        // option exactly as the parent built it.
        if (!this.isIgnoreMutex() && !option.containsVariable("isStrict")) {
            option.setVariableValue("isStrict", Boolean.FALSE.toString());
        }
        return option;
    }

    @Override
    protected void batchRequestMutex(){
        if (this.isIgnoreMutex()) {
            return;
        }

        try (EntityTraceSpan span = EntityTracer.create("ApiOperationService", "ApiModifyAndSave.batchRequestMutex")) {
            BillMutex billMutex = getBillMutex();
            // Rows whose lock cannot be taken come back keyed by row index and are recorded as
            // failed bill results. The failure map is also attached to the trace span for
            // diagnosis.
            Map<Integer, OperationResult> failResults = billMutex.batchRequire(this.getSourceDatas());
            addFailBillResult(failResults);
            span.addLocaleTag("failResults", failResults);
        }
    }
}
