/*
 * Submits the current bill and then opens a new one, using the entity's own submit operation
 * metadata when the entity defines one. initialize keeps the key and type it was first configured
 * with, because execute may re-initialize with the submit metadata and replace them.
 * beforeInvokeOperation refuses to run on a list view, and invokeNextOperation opens the new bill
 * only after a successful result.
 */
package kd.bos.entity.operate;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.ICombinOperate;
import kd.bos.list.IListView;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@ScriptDeprecated
@SdkPublic
public class SubmitAndNew extends Submit implements ICombinOperate {

   /**
    * Set once in initialize; after execute re-initializes with the submit metadata, getOperateKey
    * and getType return the submit values while these keep the originals.
    */
   private String oriOperateType;
   private String oriOperateKey;

   public String getOriOperateKey()
   {
      return oriOperateKey;
   }

   public String getOriOperateType() {
      return oriOperateType;
   }

   @Override
   public void initialize(Map<String,Object> opMeta) {
      super.initialize(opMeta);
      oriOperateKey = this.getOperateKey();
      oriOperateType = this.getType();
   }

   @Override
   public OperationResult execute() {
      //改用实体上提交操作的元数据执行
      String submitOpKey = getSubmitOpKey();
      // When the entity defines no submit operation, the operation runs with its own metadata
      // unchanged.
      if(StringUtils.isNotBlank(submitOpKey)){
         //记录原操作标识
         this.getOption().setVariableValue("oriOperationKey",this.getOperateKey());
         Map<String,Object> submitOpMeta = EntityMetadataCache.getDataEntityOperate(getEntityId(), submitOpKey);
         super.initialize(submitOpMeta);
      }
      return super.execute();
   }

   @Override
   protected boolean beforeInvokeOperation(OperationResult opResult) {
      // Returning false stops the operation after the tip is shown.
      if(this.getView() instanceof IListView){
         this.getView().showTipNotification(ResManager.loadKDString("本操作不能在列表上执行！", "SubmitAndNew_0", "bos-entity-business", new Object[0]));
         return false;
      }
      return super.beforeInvokeOperation(opResult);
   }

   @Override
   protected void invokeNextOperation(OperationResult opResult) {
      // A null or failed result opens nothing, so the submitted bill stays on screen with its
      // errors.
      if (opResult != null && opResult.isSuccess())
      {
         //提交后需要打开新单据
         this.getView().invokeOperation("new");
      }
   }

   /**
    * Blank submit keys are turned into null so execute has a single check for "no submit operation
    * defined".
    */
   private String getSubmitOpKey(){
      Operations operations = EntityMetadataCache.getDataEntityOperations(this.getEntityId());

      if(StringUtils.isBlank(operations.getSubmit())){
         return null;
      }

      return operations.getSubmit();
   }

}
