/*
 * Contract for an API operation: initialize it with an entity number and request data, call
 * execute for the result, then release it.
 */
package kd.bos.entity.operate.webapi;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public interface ApiOperate
{
   void initialize(String entityNumber, Map<String, Object> requestData);

   ApiResult execute();

   void release();
}
