/*
 * Defines how a batch operation is split. initialize receives the task id, the ids mapped to their
 * row indexes, the selected rows, the batch size and extra info, and returns the rule to use. The
 * caller then asks for the batch count and, per batch, its ids, their row indexes and its finish
 * count, and reports finished rows as index bits in a BitSet.
 */
package kd.bos.entity.operate;

import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public interface IOpBatchRule {

  /**
   * 设置一些上下文、参数
   *
   * @param taskId  任务id
   * @param pkIds   数据id
   * @param rows    数据行
   * @param batchSize 分批大小
   * @param extInfo   扩展信息
   *
   * @return 分批规则
   */
  public IOpBatchRule initialize(String taskId, LinkedHashMap<Object, Integer> pkIds,
                                 ListSelectedRowCollection rows, final int batchSize, final Map<String, Object> extInfo);

  /**
   * 总批数
   *
   * @return 返回总批次
   */
  public int getTotalBatchTimes();

  /**
   * 获得指定批次的必要数量
   *
   * @param seq 批次序号
   * @return 返回批次
   */
  public int getFinishCount(int seq);

  /**
   * 获得指定批次的数据包id
   *
   * @param seq 批次序号
   * @return 数据包id
   */
  public List<Object> getPkIds(int seq);

  /**
   * 获得指定批次数据包id 在buildListSelectedRowCollection里面的原始下标(SelectRows是个集合，可存在多对一的情况)
   *
   * @param seq 批次序号
   * @param pks 数据包
   * @return 返回数据行
   */
  public List<Integer> getDataIndex(int seq, List<Object> pks);

  /**
   * 标注已经处理完的数据，下标值为buildListSelectedRowCollection方法里面下标
   *
   * @param seq 批次序号
   * @param mark 下标值
   */
  public void processed(int seq, BitSet mark);

  /**
   * 是否启用失败数据重试功能
   *
   * @return 默认不启用
   */
  default boolean isFailureRetryEnabled() {
    // Retrying failed rows stays off unless an implementation overrides this.
    return false;
  }
}
