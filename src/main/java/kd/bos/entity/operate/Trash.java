/*
 * Form operation that needs no selected rows and, when invoked, always returns a failed result
 * with a fixed message instead of doing anything.
 */
package kd.bos.entity.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class Trash extends FormOperate {
    @Override
    protected OperationResult invokeOperation() {
        OperationResult operationResult = new OperationResult();
        operationResult.setSuccess(false);
        operationResult.setMessage("can't be invoke by UI");
        return operationResult;
    }

    @Override
    public boolean needSelectData(){
        return false;
    }
}
