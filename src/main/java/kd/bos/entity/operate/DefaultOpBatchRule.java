/*
 * Default batch rule that cuts the primary keys, in pkIds insertion order, into consecutive
 * batches of batchSize, so batch seq starts at position seq*batchSize; batchSize must be positive.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * 单据按表单操作批次分割接口的默认实现
 *
 */
public class DefaultOpBatchRule implements IOpBatchRule{

	/*列表数据*/
	protected ListSelectedRowCollection rows;
	/*主键和列表行号的映射*/
	protected LinkedHashMap<Object,Integer> pkIds;
	/*任务ID*/
	protected String taskId;
	/*批量大小*/
	protected int batchSize;

	@Override
	public IOpBatchRule initialize(String taskId,LinkedHashMap<Object,Integer> pkIds, ListSelectedRowCollection rows,
			int batchSize,Map<String,Object> extInfo) {
		this.rows = rows;
		this.pkIds = pkIds;
		this.taskId = taskId;
		this.batchSize = batchSize;
		return this;
	}

	@Override
	public int getTotalBatchTimes() {
		// Ceiling division: 25 keys with batch size 10 give 3 batches.
		return (pkIds.size() + batchSize - 1) / batchSize;
	}

	@Override
	public int getFinishCount(int seq) {
		return seq * batchSize;
	}
	

	@Override
	public List<Object> getPkIds(int seq) {
		List<Object> ids = new ArrayList<>();
		int begin = seq * batchSize;
		int end = begin + batchSize;
		// The key set is copied on each call; with 25 keys and size 10, seq 2 returns positions 20
		// to 24.
		List<Object> pks = new ArrayList<>(pkIds.keySet());
		for(int i=begin;i<end && i<pks.size();i++) {
			ids.add(pks.get(i));
		}
		return ids;
	}

	@Override
	public List<Integer> getDataIndex(int seq,List<Object> pks) {
		List<Integer> indexs = new ArrayList<>(pks.size());
		int start = seq * batchSize;
		for(Object pk : pks){
			// Indexes are positions counted from the batch start, not looked up from the pk
			// values.
			indexs.add(start);
			++start;
		}
		return indexs;
	}

	@Override
	public void processed(int seq,BitSet mark) {
		if(mark==null) {
			return;
		}
		int begin = seq * batchSize;
		int end = begin + batchSize;
		// End is capped at the key count, so the last short batch marks only its real rows.
		end = Math.min(end, pkIds.size());
		mark.set(begin, end);
	}
	
	@Override
    public boolean isFailureRetryEnabled() {
    	return true;
	}

}
