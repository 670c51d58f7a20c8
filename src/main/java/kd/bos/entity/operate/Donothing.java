/*
 * Runs an operation with no data change of its own: it sends the current bill entity as it is to
 * the operation service, updates the operation fields when any row succeeded, and cancels the
 * refresh afterward. The cannodata parameter lets it run with nothing selected, and a success
 * message is shown only when one is configured.
 */
package kd.bos.entity.operate;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@ScriptDeprecated
@SdkPublic
public class Donothing extends DefaultEntityOperate {

    /**
     * 是否没有数据包操作，没有数据包时也可操作
     */
    private boolean canNoData;

    @Override
    public void initialize(Map<String, Object> opMeta) {
        super.initialize(opMeta);
        // cannodata is read only when parameters exist and contain it; otherwise canNoData stays
        // false and data must be selected.
        if (getParameter() != null) {
            if (getParameter().containsKey("cannodata")) {
                this.canNoData = (boolean) getParameter().get("cannodata");
            }
        }
        // Cancels the view refresh that would otherwise follow the operation.
        this.setCancelRefresh(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * kd.bos.entity.operate.DefaultEntityOperate#needSelectData()
     */
    @Override
    public boolean needSelectData() {
        return !canNoData;
    }

    /*
     * (non-Javadoc)
     *
     * @see kd.bos.entity.operate.DefaultEntityOperate#callEntityOperate()
     */
    @Override
    public OperationResult callEntityOperate() {
        // In a remote call other than the batch finish step, an empty id set returns a blank
        // result without calling the service.
        if (this.isRemoteInvoke() && !this.isBatchFinish()) {
            Set<Object> ids = this.getOperateIds();
            if (ids == null || ids.isEmpty()) {
                return new OperationResult();
            }
        }
        return super.callEntityOperate();
    }

    @Override
    protected OperationResult callBillOperationService() {
        // getDataEntity(true) supplies the full bill entity, which runs locally through a new
        // OperationServiceImpl with this operation's key and option.
        DynamicObject dataEntity = getView().getModel().getDataEntity(true);
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperationResult opResult = operationService.localInvokeOperation(this.getOperateKey(),
                new DynamicObject[]{dataEntity}, this.getOption());

        if (opResult != null && !opResult.getSuccessPkIds().isEmpty()) {
            updateOperationFields(opResult);
        }

        return opResult;
    }

    /**
     * 是否显示操作成功/失败提示
     *
     * @param operationResult 操作结果
     * @return 是否显示
     */
    @Override
    protected boolean isShowMessage(OperationResult operationResult) {
        // A base answer of no, or a null result, shows nothing; a failure always shows; a success
        // shows only when a non-blank success message exists.
        Boolean showMessage = super.isShowMessage(operationResult);
        if (Boolean.FALSE.equals(showMessage)) {
            return false;
        }

        if (operationResult == null) {
            return false;
        }

        if (operationResult.isSuccess()) {
            if (getSuccessMsg() == null || StringUtils.isBlank(getSuccessMsg().toString())) {
                return false;
            }
        } else {
            return true;
        }
        return true;
    }

}
