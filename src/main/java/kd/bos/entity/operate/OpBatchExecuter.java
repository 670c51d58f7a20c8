/*
 * Runs one business operation over a large set of primary keys on a worker thread, cutting the
 * keys into batches and publishing task state through a distributed cache so that other code can
 * poll progress, request a cancel, and read errors and the final result by task id. run installs
 * the captured request context and maps primary keys to bill numbers. doExecute then picks a split
 * rule from option variables and drives doSplitBatch. Any key whose bit in processedTags is still
 * clear is rerun through a MissingDataOpBatchRule. Each batch goes through executeOperate. A
 * failed batch may be halved recursively by doFailureRetry. All results fold into one
 * OperationResult through mergeOperateResult, which drops duplicate errors and shortens messages
 * once they outnumber the batch size. The static accessors read and write string values in the
 * cache region built from the task id.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @Description: 自动分批执行实例
 */
@SuppressWarnings({"rawtypes", "unchecked"}) 
public class OpBatchExecuter implements Runnable {
    // Fallback batch size; the constructor uses it whenever the caller passes zero or a negative
    // batch size.
    public static final int DEFAULT_BATCH_COUNT = 100;
    
    private static final Log log = LogFactory.getLog(OpBatchExecuter.class);
    
    private static final String SPAN_TYPE_OPERATE = "operate";
    
    
    //缓存
    private static final String CACHE_TYPE = "OpBatchExecuter";
    private static final String CACHEKEY_COMPLETE = "complete"; // 是否完成
    // Set in the finally block of run whether the run succeeded or threw, while the complete flag
    // is set only when doExecute reaches its end, so a poller can tell a run that stopped from one
    // that finished its work.
    private static final String CACHEKEY_FINISH = "finish";
    private static final String CACHEKEY_CANCEL = "cancel"; // 是否手工取消
    private static final String CACHEKEY_ERROR = "error"; // 是否出错
    private static final String CACHEKEY_ERRORMESSAGE = "errormessage";
    private static final String CACHEKEY_INTERACTION = "interaction"; // 是否有交互
    // Holds the percent as a string; a stored value of any kind, even "0", makes isTaskStarted
    // return true.
    private static final String CACHEKEY_PROGRESS = "progress";
    private static final String CACHEKEY_TIP = "tip"; // 进度中的提示信息
    private static final String CACHEKEY_RESULT = "result"; // 全部执行完成后的执行结果
    private static final String CACHEKEY_BATCHSEQ = "batchseq"; // 当前执行第几批
    private static final String CACHEKEY_INTERACTIONRESULT = "interactionresult"; // 交互的操作结果
    private static final String CACHEKEY_MONITORJOBFORMINFO = "jobforminfo"; // 监控对应的jobform信息，用于后台监控页显示
    
    private static final String BOS_ENTITY_BUSINESS = "bos-entity-business";
 
    // 一个操作错误信息列表最多记录的条目数，错误信息超过这个数后，该错误信息列表不记录新的错误信息
    private static final int ERR_INFO_MAX_COUNT = 999;
    // 当错误信息列表有超过批次数的错误信息时，可以对部分错误信息的提示字符串进行截减，减少提示信息能有效提升错误信息合并效率
    private static final int ERR_INFO_LENGTH = 100;
    // 提示信息的最大长度限制，避免提示信息过长导致内存jvm内存压力太大
    private static final int ERR_INFO_MAX_LENGTH = 1000; 
    
    // One cache object is shared by every instance, and each task writes to its own region named
    // by buildCacheType, so keys of different tasks never meet.
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(CACHE_TYPE, new DistributeCacheHAPolicy(true, true));
    
    // Taken from the constructing thread and copied onto the worker thread in run, so the batches
    // run under the caller's context rather than whatever the pool thread holds.
    private RequestContext rc;
    private String taskId;
    private String entityNumber;
    private String opKey;
    // Maps each primary key to its position in the key set the caller passed; these positions are
    // the bit indexes in the processedTags BitSet of doExecute.
    private LinkedHashMap<Object, Integer> pkIndexs = new LinkedHashMap<Object, Integer>(10);
    private ListSelectedRowCollection listSelectedRows;
    private OperateOption option;
    private OperateOption interactionOption;
    // Always positive after construction, because values of zero or less are replaced by
    // DEFAULT_BATCH_COUNT.
    private int batchSize;

    public ListSelectedRowCollection getListSelectedRows() {
        return listSelectedRows;
    }

    // Must be set before run, which iterates this collection to build the bill number map; a null
    // value throws there and ends in the error path of run.
    public void setListSelectedRows(ListSelectedRowCollection listSelectedRows) {
        this.listSelectedRows = listSelectedRows;
    }

 
    // 主键与单据编号的映射
    private Map<Object, String> mapBillNo = new HashMap<Object,String> ();

    public OperateOption getInteractionOption() {
        return interactionOption;
    }

    // When set, this option is used as it is for the first batch of the next run instead of a copy
    // of option; later batches go back to copies of option.
    public void setInteractionOption(OperateOption interactionOption) {
        this.interactionOption = interactionOption;
    }

    /**
     * @param taskId
     * @param entityNumber
     * @param opKey
     * @param pkIds
     * @param option
     * @param batchSize
     */
    public OpBatchExecuter(String taskId, String entityNumber, String opKey, Set<Object> pkIds, OperateOption option, int batchSize) {
        // Captures the context of the thread that builds the executer; setRequestContext can
        // replace it before run.
        this.rc = RequestContext.get();
        this.taskId = taskId;
        this.entityNumber = entityNumber;
        this.opKey = opKey;
        // Indexes follow the iteration order of the passed set, e.g. keys {A, B, C} give A→0, B→1,
        // C→2; duplicates cannot occur because the input is a Set.
        this.pkIndexs = new LinkedHashMap<Object, Integer>(pkIds.size());
        int i = 0;
        for (Object pk : pkIds) {
            pkIndexs.put(pk, i++);
        }
        this.option = option;
        // Example: a batchSize of 0 or -5 becomes 100, and a batchSize of 50 stays 50.
        this.batchSize = batchSize <= 0 ? DEFAULT_BATCH_COUNT : batchSize;
    }

    /**
     * @param rc
     */
    public void setRequestContext(RequestContext rc) {
        this.rc = rc;
    }

    @Override
    public void run() {
        // Makes the captured context current on this thread before any cache, metadata or service
        // call below.
        RequestContext.copyAndSet(this.rc);

        // 记录日志
        log.info(
                String.format(ResManager.loadKDString(
                        "自动分批执行操作。entitynumber: %1$s, opkey: %2$s, taskid: %3$s, bill count: %4$d, batch size: %5$d",
                        "OpBatchExecuter_6", BOS_ENTITY_BUSINESS, new Object[0]), this.entityNumber, this.opKey,
                        this.taskId, this.pkIndexs.size(), this.batchSize));

        EntityTraceSpan span = null;
        try {
            span = EntityTracer.create(SPAN_TYPE_OPERATE, "OpBatchExecuter.run");
            span.addTag("entityNumber", this.entityNumber);
            span.addTag("opKey", this.opKey);
            span.addTag("pkIds", String.valueOf(this.pkIndexs.size()));
            span.addTag("batchSize", String.valueOf(this.batchSize));
            
            // The bill number falls back to the row's number when the bill no is blank; the map
            // feeds the error and cancel messages built later.
            for (ListSelectedRow row : this.listSelectedRows) {   
                String billNo = StringUtils.isBlank(row.getBillNo()) ? row.getNumber() : row.getBillNo();
                mapBillNo.put(row.getPrimaryKeyValue(), billNo);
            }
            
            doExecute();
        } catch (RuntimeException exp) {
            // Only the innermost cause's message reaches the user-facing error text; the full
            // exception still goes to the log and the span.
            Throwable cause = getCause(exp);

            // 设置出错状态
            setError(this.taskId, true);
            setErrorMessage(this.taskId, String.format(
                    ResManager.loadKDString("操作执行遇到未知错误，请联系管理员查看错误日志: %s", "OpBatchExecuter_0", BOS_ENTITY_BUSINESS, new Object[0]),
                            cause.getMessage()));
            
            if (span != null) {
                span.error(exp);
            }

            // 写异常日志
            log.error(exp);

            // Rethrown after the error flag and message are stored, so the thread's owner also
            // sees the failure; the finally block still marks the task finished.
            throw exp;
        } finally {
            // 切割处理结束，设置结束状态
            setFinished(this.taskId, true);

            // The span may be null if EntityTracer.create itself threw, hence the check before
            // closing.
            if (span != null) {
                span.close();
            }
        }
    }

    /**
     * 批量处理入口
     */
    private void doExecute() {
        // Progress is reset to 0 only on the first start; when progress already exists, as on a
        // rerun after an interaction, the stored percent is kept.
        if (!isTaskStarted(this.taskId)) {
            setProgress(this.taskId, 0);
        }

        // 初始化结果集
        OperationResult opResult = null;
        // A result already in the cache is deserialized and extended, so batches merged before an
        // interaction are not lost; otherwise a fresh result is started.
        String opResultStr = getOperationResult(this.taskId);
        if (StringUtils.isBlank(opResultStr)) {
            opResult = new OperationResult();
        } else {
            opResult = (OperationResult)DataEntitySerializer.deSerializerFromString(opResultStr,
                    OrmUtils.getDataEntityType(OperationResult.class));
        }
        
        // The variable set on the next line goes only onto the option for the first batch, because
        // doSplitBatch replaces currOption with this.option.copy() after every batch.
        OperateOption currOption = this.interactionOption == null ? this.option.copy() : this.interactionOption;
        currOption.setVariableValue("bos_is_auto_batch_exe_op", String.valueOf(true));        
        
        // 从哪一批开始处理，如果是第一次，就从0开始，如果是进行交互，那么就从交互前最后执行的批次
        int seq = getBatchSeq(this.taskId);
        
        // 初始化分批规则，可以由用户自定义。默认规则从0开始处理
        IOpBatchRule splitRule = new DefaultOpBatchRule();
        // Rule choice: "byid" gives DesignatedPKBatchRule, "custom" with a non-blank setting
        // creates the class named by that setting, and any other value, or a failed creation (only
        // logged), keeps DefaultOpBatchRule.
        String ruleType = this.option.getVariableValue("batchop_splitruletype", "default");
        String setting = this.option.getVariableValue("batchop_pkbatchsetting", "");
        if("byid".equals(ruleType)) {
            splitRule = new DesignatedPKBatchRule();
         }else if("custom".equals(ruleType) && StringUtils.isNotBlank(setting)) {  
             try {
                 splitRule = (IOpBatchRule)TypesContainer.createInstance(setting);
             } catch(Exception e) {
                 log.error(e);
             }
         }
        
        // Extra info handed to the rule's initialize: the split setting when one is present, plus
        // the entity number and operation key.
        Map<String, Object> extInfo = new HashMap <String, Object>(3);
        if (this.option != null) {
            String splitSetting = this.option.getVariableValue("batchop_pkbatchsetting", "");
            if (StringUtils.isNotBlank(splitSetting)) {
                extInfo.put("batchop_pkbatchsetting", splitSetting);
            }
            extInfo.put("entityNumber", this.entityNumber);
            extInfo.put("opKey", this.opKey);
        }
        
        // The rule returned by initialize replaces the one it was called on, so a rule may hand
        // back a different instance to drive the batches.
        splitRule = splitRule.initialize(this.taskId, this.pkIndexs, this.listSelectedRows, this.batchSize, extInfo);
        
        // 初始化位图，该位图用于分批执行完成后，对全部未处理数据进行标记，用于分批处理完成后重新捞数据处理
        BitSet processedTags = new BitSet(this.pkIndexs.size());       
        
        // 分批逻辑处理 
        doSplitBatch(this.pkIndexs, splitRule, seq, opResult, currOption, processedTags);

        // Captured from the full key map before the missing-data pass, so setBillCount reports
        // every key and not just the rerun ones.
        int totalCount = this.pkIndexs.size();
        
        // 对未处理数据进行处理
        LinkedHashMap<Object, Integer> missDatas = new LinkedHashMap<Object, Integer>(10);
        // Keeps each missed key with its original index so bits stay aligned, e.g. with 5 keys and
        // bits 0, 1, 2 set, the keys with indexes 3 and 4 are collected.
        for (Iterator<Map.Entry<Object, Integer>> it = this.pkIndexs.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Object, Integer> entry = it.next();
            if (!processedTags.get(entry.getValue()))
                missDatas.put(entry.getKey(), entry.getValue());
        }

        // The missing-data pass starts at batch 0 with a fresh copy of option, ignores any
        // interaction option, and shares opResult and processedTags with the first pass.
        if (!missDatas.isEmpty()) {
            MissingDataOpBatchRule missingRule = new MissingDataOpBatchRule();
            missingRule.initialize(this.taskId, missDatas, this.listSelectedRows, this.batchSize, extInfo);
            doSplitBatch(missDatas, missingRule, 0, opResult, this.option.copy(), processedTags);
        }
        
        // 设置数据总量
        opResult.setBillCount(totalCount);
       
        // 分批执行，如果有批次单独执行失败，则整批失败
        if (!opResult.getAllErrorInfo().isEmpty()) {
            // Message type 1 and the summary are set only when any operation error exists, e.g.
            // with batchSize 100 the text says the data exceeded 100 rows and a batch fails as a
            // whole.
            opResult.setMessageType(1);
            opResult.setMessage(String.format(
                    ResManager.loadKDString("数据量超 %d条自动分批处理，同批次内发生错误则整批失败", "OpBatchExecuter_7", BOS_ENTITY_BUSINESS, new Object[0]), this.batchSize));
        }

        // 操作执行完毕后，序列化结果集到缓存
        setOperationResult(this.taskId, opResult);

        // 设置结束标识位
        setCompleted(this.taskId, true);
    }

    // Walks the rule's batches from startSeq up to getTotalBatchTimes. Each batch is either
    // recorded as cancelled or executed, possibly retried, and merged into opResult. It is then
    // marked processed, and the cached progress and tip are updated. Progress is relative to
    // currPkIndexs, so during the missing-data pass the percent counts only the missed keys.
    private void doSplitBatch(LinkedHashMap<Object, Integer> currPkIndexs, IOpBatchRule currentRule, int startSeq,
            OperationResult opResult, OperateOption currOption, BitSet processedTags) {
        // Size of the map given to this pass only, which for the missing-data pass is smaller than
        // the task's full key count.
        int totalCount = currPkIndexs.size();
        
        // 需要执行的批次数
        int times = currentRule.getTotalBatchTimes();
        // 已完成数量，交互前不会加上当前批次数
        int seq = startSeq;
        // The rule reports how many keys earlier batches covered, so progress continues from the
        // right count when resuming at a later seq.
        int finishCount = currentRule.getFinishCount(seq);
        
        // 是否支持失败重试功能
        boolean enableRetry = enableRetry(currentRule);
        // 是否快速取消，快速取消不会填充取消返回信息
        boolean isFastCancel = Boolean
                .parseBoolean(currOption.getVariableValue("batchop_fastcancel", "false"));
        
        // The loop ends when seq reaches the rule's batch count or when the rule yields no keys
        // for the current seq.
        while (seq<times) { 
            //设置单据变量，忽略警告
            currOption.setVariableValue("ignorewarn", String.valueOf(true));
           //设置单据变量，忽略交互 
            currOption.setVariableValue("ignoreinteraction", String.valueOf(true));
            
            // 获取真实批次的pkids，可能有多个真实批次，取决于业务规则
            List<Object> ids = currentRule.getPkIds(seq);
            // An empty key list stops the pass early even when seq is still below times.
            if (ids.isEmpty()) {// 当一个真实批次都没有了，就是处理完毕
                log.info(String.format("taskid: %s, batch seq: %s, ids.isEmpty, break", this.taskId, seq));
                break;
            }

            // Cancel is polled before each batch, so a cancel set from another thread takes effect
            // at the next batch boundary. Cancelled batches are still marked processed and counted
            // in progress, so the missing-data pass does not run them again.
            boolean cancel = isCancel(this.taskId);
            int size = ids.size();
            if (cancel) {
                // 如果取消，那么就需要将[剩下的]批次全部记录为取消
                buildCancelMessage(opResult, seq, ids, currentRule, isFastCancel);                
            } else {
                // 当前批的执行
                OperateOption retryOption = currOption.copy();//用于失败重试使用，目前失败重试不接受交互操作。
                // retryOption was copied just before this variable is set; doFailureRetry sets the
                // same variable on its own option.
                currOption.setVariableValue("batchOpExecute", String.valueOf(true));//再次设置批量执行变量
                OperationResult currResult = executeOperate(seq, ids, currOption);
                if (needInteraction(currResult, currOption)) {// 需要交互
                    log.info(String.format("taskid: %s, batch seq: %s,  ids.size: %s, need interaction, reutrn", this.taskId, seq, size)); 
                    doInteraction(opResult, seq, currResult, currOption);                    
                    return; 
                }
                
                // 如果操作出错 但错误信息列表中没包含错误信息，这里补上一条错误信息，便于前端提示
                appendBatchOperateError(currResult, ids);
                
                // 不交互的，那么合并全部结果集
                if (ids.size() > 1 && enableRetry && !currResult.isSuccess()) {//检查失败重试功能，并限定最小批量为1
                    // Retry path: keys missing from successPkIds are retried. Example: batch [1,
                    // 2, 3, 4] with success [1] leaves [2, 3, 4]; the success part is merged
                    // first, then doFailureRetry splits the rest into [2] and [3, 4].
                    OperationResult successPart = null;
                    Set<Object> retryObjs = new LinkedHashSet<Object>(10);
                    retryObjs.addAll(ids);                  
                    
                    if (!currResult.getSuccessPkIds().isEmpty()) {//检查成功ids 如果有则合并结果                     
                        retryObjs.removeAll(currResult.getSuccessPkIds());//重试列表移除成功id
                        successPart = extractSuccessfullyRecords(currResult);//提取成功ids的执行结果 
                    }
                    
                    // With one failing key left, splitting gains nothing, so the whole batch
                    // result, successes and appended errors included, is merged directly.
                    if(retryObjs.size() > 1) {//重试ids数量大于1 才增加失败重试机制。
                        mergeOperateResult(opResult, successPart);//合并成功的执行结果
                        
                        OperationResult failureRetryResult = doFailureRetry(retryObjs,retryOption);//启动失败重试
                        
                        mergeOperateResult(opResult, failureRetryResult);//合并再试结果                     
                    }else {//重试ids数量不大于1 直接合并错误结果
                        mergeOperateResult(opResult, currResult);                        
                    }
                }else { 
                    mergeOperateResult(opResult, currResult);
                } 
            }          
            // Runs for executed and cancelled batches alike, setting the bits of this batch's
            // keys.
            currentRule.processed(seq, processedTags);
            
            // 完成数量增加1批，推算进度百分比
            finishCount += size;
            // Integer percent, e.g. finishCount 250 of totalCount 1000 gives 25.
            int percent = finishCount * 100 / totalCount;
            String tip = String.format(
                    ResManager.loadKDString("操作分批处理中，当前批为%1$s张，已完成 %2$s/%3$s张",
                    "OpBatchExecuter_10", BOS_ENTITY_BUSINESS, new Object[0]), size, finishCount, totalCount);

            // 更新进度信息
            setProgress(this.taskId, percent);
            // The tip reports the current batch size and the finished count out of this pass's
            // total, e.g. 100 and 300/1000.
            setProgressTip(this.taskId, tip);
            log.info(String.format("taskid: %s, batch seq: %s, is cancel: %s, ids.size: %s, %s", this.taskId, seq, cancel, size, tip));
            seq++;
            // Each later batch starts from a fresh copy of option, so variables set for this batch
            // and any interaction option do not carry over.
            currOption = this.option.copy();
        }
    } 

    // Bisects a failed key set: each half is run on its own, and a half that fails with more than
    // one key is retried recursively without its successful keys. A half of one key is merged as
    // it is, errors included. Example: 5 keys split 2 and 3; a failing 3 can split again into 1
    // and 2. An empty set returns null, which mergeOperateResult skips.
    private OperationResult doFailureRetry(Set<Object> retryItemList,OperateOption ops) {
        // The variable is set on ops, which is passed on to the recursive calls; every execution
        // below gets its own ops.copy().
        ops.setVariableValue("batchOpExecute", String.valueOf(true));//设置批量执行变量
        
        OperationResult finalResult = new OperationResult();
        
            Object[] ids = retryItemList.toArray(); 
            
            if(ids.length == 1) {//只有一个id时直接执行
                return executeOperate(1, new ArrayList<Object>(retryItemList), ops.copy());
            }
            
            if (ids.length > 1) {//当前id数组 大于1 执行分批递归              
                // Left half takes the floor, e.g. 5 keys give index 2, left [k0, k1] and right
                // [k2, k3, k4].
                int index = ids.length / 2;
                Object[] leftArr = new Object[index];
                Object[] rightArr = new Object[ids.length - index];   
                System.arraycopy(ids, 0, leftArr, 0, index);
                System.arraycopy(ids, index, rightArr, 0, ids.length - index);
                
                List<Object> left = new ArrayList<Object>(Arrays.asList(leftArr));
                List<Object> right = new ArrayList<Object>(Arrays.asList(rightArr));
                // Retry calls always pass seq 1, which only tags the span and, on an exception,
                // makes buildErrorMessage start its data indexes at batchSize.
                OperationResult leftResult = executeOperate(1, left, ops.copy());
                // Adds a fallback error for every key of the half that neither succeeded nor
                // already has an error entry.
                appendBatchOperateError(leftResult,left);//添加错误结果
                OperationResult rightResult = executeOperate(1, right, ops.copy());
                appendBatchOperateError(rightResult,right);//添加错误结果
                
                // If every key of the failed half is in successPkIds, the retry set becomes empty
                // and the recursive call returns null, so only the success part is merged.
                if (!leftResult.isSuccess() && left.size() != 1) {//左侧执行失败，且ids数量大于1，移除成功ids，提取成功结果并合并
                    Set<Object> retryObjs = new LinkedHashSet<Object>(10);
                    retryObjs.addAll(left);
                    
                    if (!leftResult.getSuccessPkIds().isEmpty()) {//检查成功ids 如果有则合并结果                     
                        retryObjs.removeAll(leftResult.getSuccessPkIds());//重试列表移除成功id
                        OperationResult successPart = extractSuccessfullyRecords(leftResult);                       
                        mergeOperateResult(finalResult, successPart);//合并成功结果
                    }
                    
                    OperationResult leftRetry = doFailureRetry(retryObjs,ops);
                    mergeOperateResult(finalResult, leftRetry);//合并重试结果
                }else {//左侧执行成功，或者当前ids为1直接合并
                    mergeOperateResult(finalResult, leftResult);
                }
                 
                // Same handling as the left half.
                if (!rightResult.isSuccess()&& right.size() != 1) {//右侧执行失败，且ids数量大于1，移除成功ids，提取成功结果并合并
                    Set<Object> retryObjs = new LinkedHashSet<Object>(10);
                    retryObjs.addAll(right);
                    
                    if (!rightResult.getSuccessPkIds().isEmpty()) {//检查成功ids 如果有则合并结果                     
                        retryObjs.removeAll(rightResult.getSuccessPkIds());//重试列表移除成功id
                        OperationResult successPart = extractSuccessfullyRecords(rightResult);                       
                        mergeOperateResult(finalResult, successPart);//合并成功结果
                    }
                    
                    OperationResult rightRetry = doFailureRetry(retryObjs,ops);
                    mergeOperateResult(finalResult, rightRetry);//合并重试结果
                }else {//右侧执行成功，或者当前ids为1直接合并
                    mergeOperateResult(finalResult, rightResult); 
                }
                // finalResult holds the merged successes and the recursive retry results of both
                // halves.
                return finalResult;
            }
       return null;
    }
    
    /**
     * 从提供的 {@link OperationResult} 对象中提取成功执行的记录。
     *
     * 如果原始 OperationResult 表示成功的操作，则直接返回它；否则创建一个新的 OperationResult 对象，
     * 包含来自原始结果的成功主键 ID、自定义数据、成功数量和相关的单据编号。
     *
     * @param result 要提取数据的 {@link OperationResult} 对象。
     * @return 包含原始结果中成功记录的 {@link OperationResult} 对象。
     */
    private OperationResult extractSuccessfullyRecords(OperationResult result) {    
        if(result.isSuccess()) {//当前操作状态为成功，直接返回对象。
            return result;
        }else {//当前对象还存在可成功执行的id
            
            OperationResult successPart = new OperationResult(); 
            successPart.setSuccessPkIds(result.getSuccessPkIds());
            successPart.setCustomData(result.getCustomData());
            // Bill count becomes the number of successful keys, e.g. success [1, 2] gives 2; error
            // entries are not copied, and bill nos are taken over whole rather than filtered.
            successPart.setBillCount(result.getSuccessPkIds().size());//设置当前单据数。 
            successPart.setBillNos(result.getBillNos());
            
            return successPart;
        } 
    }
    
    /**
     * 确定当前规则实例的失败重试功能是否应该启用。
     *
     * 首先查询当前规则实例以确定失败重试是否被启用；然后检查操作元数据，删除分录操作不重试；
     * 接着若操作选项中明确设置了重试开关，则以其为准；分批策略非default时不重试；
     * 最后读取单据参数中的失败重试参数，未设置则不重试。
     *
     * @param currentRule 实现 {@link IOpBatchRule} 的实例，包含潜在重试的具体逻辑。
     * @return 如果启用了失败重试功能，则返回 true，否则返回 false。
     */
    private boolean enableRetry(IOpBatchRule currentRule) {
        try {
            if (!currentRule.isFailureRetryEnabled())// 默认不重试
                return false;

            Map<String, Object> opMeta = EntityMetadataCache.getDataEntityOperate(this.entityNumber, this.opKey);
            if (opMeta != null && "deleteentry".equals(opMeta.get("type")))// 删除分录不走重试逻辑
                return false;
            
            RefObject<String> value = new RefObject<String>();
            // An explicit batchop_withfailureretry value overrides the split type and bill
            // parameter checks below, but not the rule's own flag or the deleteentry exclusion.
            boolean hasKey = this.option.tryGetVariableValue("batchop_withfailureretry", value);// 用户手动设置参数
            if (hasKey)
                return Boolean.parseBoolean(value.getValue()); 
            
            String splitType = this.option.getVariableValue("batchop_splitruletype", "default");// 分合策略非default不重试
            if (!"default".equals(splitType))
                return false;
            
            // 从参数里获取。应用参数-重试参数
            DynamicObject billParamObj = ParameterReader.getBillParameter(this.entityNumber);//主表获取失败重试参数，不设置默认不重试
            // A bill parameter without the opbatchfailureretry property means no retry.
            if (!billParamObj.containsProperty("opbatchfailureretry"))
                return false;
            return billParamObj.getBoolean("opbatchfailureretry");
        } catch (Exception e) {
            // Any exception while reading metadata or parameters is logged and retry stays off.
            log.error(e);
        }
        return false;
    }

    // Gives every key of a batch a message. Each key found neither among the successes, the
    // operation errors nor the validation errors gets a FatalError entry titled with the
    // operation's name. Example: ids [1, 2, 3], success [1], an error for 2 → one entry is added
    // for 3. The text adds the bill number and the result's message when these exist.
    private void appendBatchOperateError(OperationResult operationResult, List<Object> ids) {
        try {
            String errorMessage = operationResult.getMessage();
            Map<String, Object> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(this.entityNumber, this.opKey);
            // The operation's display name comes from the "name" map in the operation metadata and
            // becomes the entry's title.
            LocaleString opName = LocaleString.fromMap((Map) dataEntityOperate.get("name"));
            Object name = opName.toString();

            List<Object> successPkIds = operationResult.getSuccessPkIds();
            List<Object> errorPkList = operationResult.getAllErrorInfo().stream().map(OperateInfo::getPkValue)
                    .collect(Collectors.toList());
            List<Object> validateErrorPkList = operationResult.getValidateResult().getValidateErrors().stream()
                    .flatMap(validateErrorItem -> validateErrorItem.getAllErrorInfo().stream())
                    .map(operateErrorInfo -> operateErrorInfo.getPkValue()).collect(Collectors.toList());
            Set<Object> handledPkIds = new HashSet<Object>();
            handledPkIds.addAll(successPkIds);
            handledPkIds.addAll(errorPkList);
            handledPkIds.addAll(validateErrorPkList);

            // idsContains is used instead of contains so that a Long key also matches the same
            // value stored as an Integer.
            ids.stream().filter(item -> !idsContains(handledPkIds, item)).forEach(pkItem -> {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setErrorLevel(ErrorLevel.FatalError.name());
                errorInfo.setPkValue(pkItem);
                errorInfo.setTitle((String) name);

                String message;
                String billNo = mapBillNo.get(pkItem);
                if (StringUtils.isNotBlank(errorMessage)) {
                    if (null != billNo)
                        message = String.format(ResManager
                                .loadKDString("%1$s，同批数据错误导致失败：%2$s", "OpBatchExecuter_11", BOS_ENTITY_BUSINESS, new Object[0]),
                                billNo, errorMessage);
                    else
                        message = String.format(
                                ResManager.loadKDString("同批数据错误导致失败：%2$s", "OpBatchExecuter_13",
                                BOS_ENTITY_BUSINESS, new Object[0]), "", errorMessage);
                } else {
                    if (null != billNo)
                        message = String.format(
                                ResManager.loadKDString("%s，同批数据错误导致失败。", "OpBatchExecuter_9",
                                BOS_ENTITY_BUSINESS, new Object[0]), billNo);
                    else
                        message = ResManager.loadKDString("同批数据错误导致失败。", "OpBatchExecuter_14",
                                BOS_ENTITY_BUSINESS, new Object[0]);
                }
                errorInfo.setMessage(message);

                operationResult.addErrorInfo(errorInfo);
            });
        } catch (Exception e) {
            // A failure here is only logged, and the result keeps whatever entries were added
            // before it.
            log.info(
                    String.format("appendBatchOperateError: %s", e.getCause() == null ? e.getMessage() : e.getCause().getMessage()));
        }
    }

    /**
     * 执行业务操作
     *  
     * @param seq
     * @param ids
     * @param currOption
     * @return 
     */
    protected OperationResult executeOperate(int seq, List<Object> ids, OperateOption currOption) {
        // Any Throwable from the service call turns into a result with one error per key through
        // buildErrorMessage, so one broken batch does not stop the later ones.
        OperationResult currResult = null;
        try { 
            EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_OPERATE, "OpBatchExecuter.executeOperate");
            Throwable error = null;

            OperateOption cOption = null;
            try {
                span.addTag("seq", String.valueOf(seq));
                cOption = currOption;                
                // The big-data async variable is removed from the passed option itself, since
                // cOption is the same object as currOption.
                if (cOption.containsVariable("bos_support_bigdata_aysn")) {// 清除大数据异步的标识
                    cOption.removeVariable("bos_support_bigdata_aysn");
                }
                currResult = OperationServiceHelper.executeOperate(this.opKey, this.entityNumber, ids.toArray(), cOption);

            } catch (Throwable e1) {
                error = e1;
                // Rethrown to the outer catch after the finally block closes the span.
                throw e1;
            } finally {
                if (span != null)
                    if (error != null) {
                        try {
                            span.close();
                        } catch (Throwable e1) {
                            // A failure while closing the span is attached as suppressed so that
                            // the original error stays the one reported.
                            error.addSuppressed(e1);
                        }
                    } else
                        span.close();
            }
        } catch (Throwable exp) {
            log.error(exp);

            // 操作执行异常，按错误执行
            currResult = new OperationResult();
            Throwable cause = getCause(exp);
            String errMsg = String.format(
                    ResManager.loadKDString("操作遇到未知错误: %s", "OpBatchExecuter_2", BOS_ENTITY_BUSINESS, new Object[0]),
                    cause.toString());

            buildErrorMessage(currResult, seq, ids, errMsg);
        }

        return currResult;
    }

    /**
     * 是否需要交互，当前始终不交互
     * 
     * @param currResult
     * @param currOption
     * @return
     */
    private boolean needInteraction(OperationResult currResult, OperateOption currOption) {
        return false;
    }

    // Records in the cache that an interaction happened, the batch seq it happened at, that
    // batch's result and the results merged so far; a later run reads the seq back through
    // getBatchSeq.
    private void doInteraction(OperationResult opResult, int seq, OperationResult currResult, OperateOption currOption) {
        // 通过缓存记录交互情况
        setInteraction(this.taskId, true);
        // 通知是哪一批次弹出的交互，因为任务执行时，无法区分批次信息
        setBatchSeq(this.taskId, seq);
        // 设置当前批次结果到交互结果中
        setInteractionResult(this.taskId, currResult);
        // 设置到结果缓存中去
        setOperationResult(this.taskId, opResult);
    }

    private void buildErrorMessage(OperationResult opResult, int seq, List<Object> ids, String errMsg) {
        // Data indexes start at seq × batchSize and rise per key, e.g. seq 2 with batchSize 100
        // gives 200, 201 and so on; the row index stays 0.
        int dataIndex = seq * this.batchSize;
        int rowIndex = 0;
        String msg = ResManager.loadKDString("操作执行出错", "OpBatchExecuter_3", BOS_ENTITY_BUSINESS, new Object[0]);
        for (Object id : ids) {
            // The detail joins the bill number with the error text; a key with no bill number
            // prints as "null" through %s.
            ValidationErrorInfo errInfo = new ValidationErrorInfo("", id, dataIndex, rowIndex,
                    "OpBatchExecute - executeOperate", msg, String.format("%s%s", mapBillNo.get(id), errMsg),
                    ErrorLevel.FatalError);
            opResult.addErrorInfo(errInfo);
            dataIndex++;
        }
    }

    private void buildCancelMessage(OperationResult opResult, int seq, List<Object> ids, IOpBatchRule splitRule,
            boolean isFastCancel) {
        // A fast cancel adds one Error entry for the whole batch with no key, numbered from 1,
        // e.g. seq 0 reports batch 1; otherwise each key gets its own entry.
        if (isFastCancel) {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setLevel(ErrorLevel.Error);
            errorInfo.setMessage(ResManager.loadKDString("第%s批取消操作。", "OpBatchExecuter_15", BOS_ENTITY_BUSINESS,
                    new Object[] {seq + 1}));
            opResult.addErrorInfo(errorInfo);
        } else {
            // Data indexes come from the rule so they match the keys' positions under that rule's
            // split; one index is read per key in ids order.
            List<Integer> dataIndex = splitRule.getDataIndex(seq, ids);

            int i = 0, rowIndex = 0;
            for (Object id : ids) {
                ValidationErrorInfo errInfo = new ValidationErrorInfo("", id, dataIndex.get(i), rowIndex,
                        "OpBatchExecute - cancelOperate",
                        ResManager.loadKDString("取消操作", "OpBatchExecuter_4", BOS_ENTITY_BUSINESS, new Object[0]),
                        String.format(ResManager.loadKDString("%s被取消操作", "OpBatchExecuter_5", BOS_ENTITY_BUSINESS, new Object[0]),
                                StringUtils.isNotBlank(mapBillNo.get(id)) ? mapBillNo.get(id) : ""),
                        ErrorLevel.Error);
                opResult.addErrorInfo(errInfo);
                i++;
            }
        }
    }

    // Follows getCause links to the innermost throwable; an exception with no cause returns
    // itself.
    private Throwable getCause(Throwable exp) {
        Throwable cause = exp;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }

        return cause;
    }

    // / <summary>
    // / 操作是否结束，包括处理完成，中间取消等
    // / </summary>
    public static boolean isFinished(String taskId) {
        // A missing or blank value reads as false; the other boolean flags below use the same
        // rule.
        String finish = cache.get(buildCacheType(taskId), CACHEKEY_FINISH);
        if (StringUtils.isBlank(finish)) {
            return false;
        } else {
            return Boolean.parseBoolean(finish);
        }
    }

    // Called from the finally block of run, so it is set on success and on failure.
    public static void setFinished(String taskId, boolean finish) {
        log.info(String.format("operate batch execute finished,  taskid: %s", taskId));
        // 设置结束状态
        cache.put(buildCacheType(taskId), CACHEKEY_FINISH, String.valueOf(finish));
    }

    // / <summary>
    // / 操作是否处理完成
    // / </summary>
    public static boolean isCompleted(String taskId) {
        String complete = cache.get(buildCacheType(taskId), CACHEKEY_COMPLETE);
        if (StringUtils.isBlank(complete)) {
            return false;
        } else {
            return Boolean.parseBoolean(complete);
        }
    }

    // Set only at the end of doExecute, after the final result is in the cache, so a reader that
    // sees true can load the result.
    public static void setCompleted(String taskId, boolean complete) {
        log.info(String.format("operate batch execute completed,  taskid: %s", taskId));
        cache.put(buildCacheType(taskId), CACHEKEY_COMPLETE, String.valueOf(complete));
    }

    // / <summary>
    // / 操作中间是否有交互
    // / </summary>
    public static boolean isInteraction(String taskId) {
        String interaction = cache.get(buildCacheType(taskId), CACHEKEY_INTERACTION);
        if (StringUtils.isBlank(interaction)) {
            return false;
        } else {
            return Boolean.parseBoolean(interaction);
        }
    }

    public static void setInteraction(String taskId, boolean interaction) {
        cache.put(buildCacheType(taskId), CACHEKEY_INTERACTION, String.valueOf(interaction));
    }

    // / <summary>
    // / 操作是否取消
    // / </summary>
    public static boolean isCancel(String taskId) {
        // Read by doSplitBatch before every batch; setCancel from any thread is seen at the next
        // batch.
        String cancel = cache.get(buildCacheType(taskId), CACHEKEY_CANCEL);
        if (StringUtils.isBlank(cancel)) {
            return false;
        } else {
            return Boolean.parseBoolean(cancel);
        }
    }

    // Takes effect only at the next batch boundary; a batch already running is not stopped.
    public static void setCancel(String taskId, boolean cancel) {
        log.info(String.format("operate batch execute cancel,  taskid: %s", taskId));
        cache.put(buildCacheType(taskId), CACHEKEY_CANCEL, String.valueOf(cancel));
    }

    // / <summary>
    // / 是否错误
    // / </summary>
    public static boolean isError(String taskId) {
        String error = cache.get(buildCacheType(taskId), CACHEKEY_ERROR);
        if (StringUtils.isBlank(error)) {
            return false;
        } else {
            return Boolean.parseBoolean(error);
        }
    }

    public static void setError(String taskId, boolean error) {
        log.info(String.format("operate batch execute error,  taskid: %s", taskId));
        cache.put(buildCacheType(taskId), CACHEKEY_ERROR, String.valueOf(error));
    }

    public static String getErrorMessage(String taskId) {
        return cache.get(buildCacheType(taskId), CACHEKEY_ERRORMESSAGE);
    }

    public static void setErrorMessage(String taskId, String msg) {
        cache.put(buildCacheType(taskId), CACHEKEY_ERRORMESSAGE, msg);
    }

    // / <summary>
    // / 批量处理进度
    // / </summary>
    public static int getProgress(String taskId) {
        // A missing value reads as 0; a non-numeric value would throw from parseInt.
        String progress = cache.get(buildCacheType(taskId), CACHEKEY_PROGRESS);
        if (StringUtils.isBlank(progress)) {
            return 0;
        } else {
            return Integer.parseInt(progress);
        }
    }

    // Checks presence only, so a stored "0" still counts as started.
    public static boolean isTaskStarted(String taskId) {
        String progress = cache.get(buildCacheType(taskId), CACHEKEY_PROGRESS);
        return StringUtils.isNotBlank(progress);
    }

    public static void setProgress(String taskId, int progress) {
        cache.put(buildCacheType(taskId), CACHEKEY_PROGRESS, String.valueOf(progress));
    }

    // / <summary>
    // / 进度提示信息，可以在操作执行过程中动态调整
    // / </summary>
    public static String getProgressTip(String taskId) {
        return cache.get(buildCacheType(taskId), CACHEKEY_TIP);
    }

    public static void setProgressTip(String taskId, String tip) {
        cache.put(buildCacheType(taskId), CACHEKEY_TIP, tip);
    }

    // / <summary>
    // / 操作的最终结果
    // / </summary>
    public static String getOperationResult(String taskId) {
        // A blank value, including the "" that setOperationResult stores for a null result, comes
        // back as null.
        String result = cache.get(buildCacheType(taskId), CACHEKEY_RESULT);
        if (StringUtils.isBlank(result)) {
            return null;
        } else {
            return result;
        }
    }

    // A null result is stored as "", which the getter reports as null.
    public static void setOperationResult(String taskId, OperationResult opResult) {
        String result = "";
        if (opResult != null) {
            result = serializeOperationResult(opResult);
        }

        cache.put(buildCacheType(taskId), CACHEKEY_RESULT, result);
    }

    // / <summary>
    // / 操作的交互结果
    // / </summary>
    public static String getInteractionResult(String taskId) {
        String result = cache.get(buildCacheType(taskId), CACHEKEY_INTERACTIONRESULT);
        if (StringUtils.isBlank(result)) {
            return null;
        } else {
            return result;
        }
    }

    // Like setOperationResult, a null result is stored as "" and read back as null.
    public static void setInteractionResult(String taskId, OperationResult currResult) {
        String result = "";
        if (currResult != null) {
            result = serializeOperationResult(currResult);
        }

        cache.put(buildCacheType(taskId), CACHEKEY_INTERACTIONRESULT, result);
    }

    // / <summary>
    // / 当前批次
    // / </summary>
    public static int getBatchSeq(String taskId) {
        // With no stored value the next run starts from batch 0.
        String seq = cache.get(buildCacheType(taskId), CACHEKEY_BATCHSEQ);
        if (StringUtils.isBlank(seq)) {
            return 0;
        } else {
            return Integer.parseInt(seq);
        }
    }

    public static void setBatchSeq(String taskId, int seq) {
        cache.put(buildCacheType(taskId), CACHEKEY_BATCHSEQ, String.valueOf(seq));
    }

    // / <summary>
    // / 删除所有缓存区域
    // / </summary>
    public static void clearCache(String taskId) {
        // Removes every key of this task, flags and results included, in a single call.
        cache.removeType(buildCacheType(taskId));
    }

    private static String buildCacheType(String taskId) {
        // Example: task id "t1" gives the region "OpBatchExecuter_t1".
        return "OpBatchExecuter_" + taskId;
    }

    public static void setMonitorJobFormInfo(String taskId, JobFormInfo info) {
        // Stored as JSON and read back by getMonitorJobFormInfo; a blank value reads as null.
        cache.put(buildCacheType(taskId), CACHEKEY_MONITORJOBFORMINFO, SerializationUtils.toJsonString(info));
    }

    public static JobFormInfo getMonitorJobFormInfo(String taskId) {
        String str = cache.get(buildCacheType(taskId), CACHEKEY_MONITORJOBFORMINFO);
        if (StringUtils.isBlank(str)) {
            return null;
        } else {
            return SerializationUtils.fromJsonString(str, JobFormInfo.class);
        }
    }

    // Merges addedResult into opResult, then trims errors. When operation and validation errors
    // together exceed batchSize, the lists are rebuilt. Only the first entry per key is kept,
    // across both lists. Messages are shortened, the total is capped at ERR_INFO_MAX_COUNT, and a
    // single note is added when entries were dropped. Example: batchSize 100 and 150 errors
    // trigger the rebuild, while 80 leave the lists as merged.
    private void mergeOperateResult(OperationResult opResult, OperationResult addedResult) {

        if (addedResult == null)
            return;

        opResult.mergeOperateResult(addedResult);

        // 错误合并信息优化部分，当存在提交报错数量超过提交数量时记录最大报错信息
        int allErrCount = getErrInfoCount(opResult);
        if (allErrCount <= this.batchSize) {
            return;
        }

        // 当前提交错误合并记录
        Set<Object> billIds = new HashSet<Object>(opResult.getBillCount());
        int count = 0;
        // 处理日志类错误信息
        List<OperateErrorInfo> keptErrInfos = delDupErrInfos(opResult.getAllErrorInfo(), billIds, count);
        opResult.getAllErrorInfo().clear();
        opResult.getAllErrorInfo().addAll(keptErrInfos);
        // count carries the running total into the next delDupErrInfos call, which receives it by
        // value and cannot update it.
        count += keptErrInfos.size();

        boolean overTipAdded = false;
        // The note is added only when entries were actually dropped, that is when the original
        // total exceeds what was kept.
        if (count >= ERR_INFO_MAX_COUNT && allErrCount > count) {// 达到最大错误限制，则结束合并错误信息
            addDelMsgInfo(opResult.getAllErrorInfo());
            overTipAdded = true;
        }

        if (opResult.getValidateResult() != null && !opResult.getValidateResult().getValidateErrors().isEmpty()) {
            for (ValidateResult vr : opResult.getValidateResult().getValidateErrors()) {
                // 处理校验类错误信息
                List<OperateErrorInfo> keptValidateErrInfos = delDupErrInfos(vr.getAllErrorInfo(), billIds, count);
                vr.getAllErrorInfo().clear();
                vr.getAllErrorInfo().addAll(keptValidateErrInfos);
                count += keptValidateErrInfos.size();

                // overTipAdded makes sure the overflow note appears at most once across all lists.
                if (!overTipAdded && count >= ERR_INFO_MAX_COUNT && allErrCount > count) {// 达到最大错误限制，则结束合并错误信息
                    addDelMsgInfo(vr.getAllErrorInfo());
                    overTipAdded = true;
                }
            }
        }
    }

    // 去重错误信息，一个错误信息只保留一张单据信息
    private List<OperateErrorInfo> delDupErrInfos(List<OperateErrorInfo> errInfos, Set<Object> billIds, int count) {
        // Once the running total reaches the cap, the list comes back empty, so later lists are
        // cleared entirely.
        if (count >= ERR_INFO_MAX_COUNT) {// 达到最大错误限制
            return new ArrayList<OperateErrorInfo>(0);
        }

        List<OperateErrorInfo> list = new ArrayList<OperateErrorInfo>(errInfos.size());
        for (OperateErrorInfo errInfo : errInfos) {
            // Entries without a key are always kept; for keyed entries, add returns false on a
            // repeat key and the entry is skipped.
            if (errInfo.getPkValue() == null || billIds.add(errInfo.getPkValue())) {
                list.add(errInfo);

                String msg = errInfo.getMessage() == null ? "" : errInfo.getMessage();
                // With count 0 and batchSize 100, entries 1–100 keep messages up to 1000
                // characters (997 plus "..."), while entry 101 onward is cut to 100 (97 plus
                // "...").
                if (count + list.size() > this.batchSize) {// 错误信息数量超过提交数据量，进行名称截断处理
                    if (msg.length() > ERR_INFO_LENGTH) {
                        msg = msg.substring(0, ERR_INFO_LENGTH - 3) + "...";
                        errInfo.setMessage(msg);
                    }
                } else {// 错误信息未超过提交数据量
                    if (msg.length() > ERR_INFO_MAX_LENGTH) {// 防止数据过大导致OOM，去除不必要的错误信息
                        msg = msg.substring(0, ERR_INFO_MAX_LENGTH - 3) + "...";
                        errInfo.setMessage(msg);
                    }
                }
            }
            // Stops as soon as the running total reaches 999 entries, so no list grows past the
            // cap.
            if (count + list.size() >= ERR_INFO_MAX_COUNT) {// 达到最大错误限制，则结束循环
                break;
            }
        }

        return list;
    }

    // Adds an Info-level entry with a fixed error code whose message states that only the first
    // 999 entries were kept.
    private void addDelMsgInfo(List<OperateErrorInfo> list) {
        OperateErrorInfo overTips = new OperateErrorInfo();
        overTips.setLevel(ErrorLevel.Info);
        overTips.setErrorCode("bos_opbatchexecuter_delDupErrInfos");
        overTips.setMessage(
                ResManager.loadKDString("提示信息过多，仅保留前{0}条。", "OpBatchExecuter_12", BOS_ENTITY_BUSINESS,
                        new Object[] {ERR_INFO_MAX_COUNT}));

        list.add(overTips);
    }

    // Totals the operation errors and the entries of every validation result; mergeOperateResult
    // compares this total with batchSize.
    private int getErrInfoCount(OperationResult opResult) {
        int count = opResult.getAllErrorInfo().size();
        if (opResult.getValidateResult() != null && !opResult.getValidateResult().getValidateErrors().isEmpty()) {
            for (ValidateResult vr : opResult.getValidateResult().getValidateErrors()) {
                count += vr.getAllErrorInfo().size();
            }
        }
        return count;
    }

    // Including complex properties keeps nested error and validation details in the cached string.
    private static String serializeOperationResult(OperationResult operationResult) {
        // 设置序列化选项
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        // 包含复杂属性，防止详细信息丢失
        option.setIncludeComplexProperty(true);

        return DataEntitySerializer.serializerToString(operationResult, option);
    }
    
    // Matches a Long key against values stored as Integer, e.g. 5L is absent but Integer 5 is
    // present, so the result is true.
    private boolean idsContains(Set<Object> pkSet, Object pk) {
        if (pk instanceof Long) {
            if (pkSet.contains(pk)) {
                return true;
            }
            Long longObj = (Long) pk;
            if (longObj < Integer.MAX_VALUE) {
                return pkSet.contains(longObj.intValue());
            }
        }
        return pkSet.contains(pk);
    }
 
}
