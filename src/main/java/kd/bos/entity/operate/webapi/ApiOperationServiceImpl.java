/*
 * Validates and dispatches the four bulk API operations: create, createAndSave, modify and
 * modifyAndSave. Each method opens a trace span and rejects a blank entity number, a null or empty
 * datas list, or a null element. It then fills in a default option when none is given and puts the
 * datas list into the option's map under "datas". That map goes to the ApiOperate that
 * OperateFactory creates under the method's own name, which is initialized and then executed. The
 * result's success, message and data are tagged on the span and the result is returned unchanged;
 * try-with-resources closes the span on every exit, including the thrown
 * IllegalArgumentExceptions.
 */
package kd.bos.entity.operate.webapi;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.webapi.impl.OperateFactory;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class ApiOperationServiceImpl implements ApiOperationService
{
   /**
    * Shared span type for all four methods; the second argument to EntityTracer.create names the
    * method.
    */
   private static final String SPAN_TYPE = "ApiOperationService";
   /**
    * 数据项参数名
    */
   private static final String REQUEST_DATAS = "datas";

   /**
    * 选项参数
    */
   private static final String REQUEST_OPTION = "option";

   /**
    * Create variant: uses ApiCreateOption and the factory key "create".
    */
   @Override
   public ApiResult create(String entityNumber, List<Map<String, Object>> datas, ApiCreateOption option)
   {
      try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "create"))
      {
         // Null and blank values such as "  " are rejected with the same message.
         if (entityNumber == null || StringUtils.isBlank(entityNumber))
         {
            throw new IllegalArgumentException("entityNumber is null.");
         }

         if (datas == null)
         {
            throw new IllegalArgumentException("datas is null");
         }

         // Empty is checked separately from null so the caller gets a distinct message.
         if (datas.isEmpty())
         {
            throw new IllegalArgumentException("datas is empty.");
         }

         // Every element is checked before any work, so a single null entry fails the whole call
         // and nothing is executed.
         for (Map<String, Object> data : datas)
         {
            if (data == null)
            {
               throw new IllegalArgumentException("data is null");
            }
         }

         // A null option is replaced by a default-constructed one, so toMap below always has an
         // instance.
         if (option == null)
         {
            option = new ApiCreateOption();
         }

         // Input tags are added before execution, so they are present on the span even if execute
         // throws.
         span.addTag("entityNumber", entityNumber);
         span.addLocaleTag("option", option);
         span.addLocaleTag("datas", datas);

         // The datas list goes into the option's map under "datas", replacing any entry already
         // under that key.
         Map<String, Object> requestData = option.toMap();
         requestData.put(REQUEST_DATAS, datas);

         // The factory key equals the method name, which ties each method to its operate
         // implementation.
         ApiOperate apiOperate = OperateFactory.create("create");
         apiOperate.initialize(entityNumber, requestData);
         ApiResult apiResult = apiOperate.execute();
         // A null result gives null tags instead of a NullPointerException, and null is returned
         // as is.
         span.addLocaleTag("result.success", apiResult == null ? null : apiResult.getSuccess());
         span.addLocaleTag("result.message", apiResult == null ? null : apiResult.getMessage());
         span.addLocaleTag("result.data", apiResult == null ? null : apiResult.getData());
         return apiResult;
      }

   }

   /**
    * Same flow as create, but with ApiCreateSaveOption and the factory key "createAndSave".
    */
   @Override
   public ApiResult createAndSave(String entityNumber, List<Map<String, Object>> datas, ApiCreateSaveOption option)
   {
      try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "createAndSave"))
      {
         if (entityNumber == null || StringUtils.isBlank(entityNumber))
         {
            throw new IllegalArgumentException("entityNumber is null.");
         }

         if (datas == null)
         {
            throw new IllegalArgumentException("datas is null");
         }

         if (datas.isEmpty())
         {
            throw new IllegalArgumentException("datas is empty.");
         }

         for (Map<String, Object> data : datas)
         {
            if (data == null)
            {
               throw new IllegalArgumentException("data is null");
            }
         }

         if (option == null)
         {
            option = new ApiCreateSaveOption();
         }

         span.addTag("entityNumber", entityNumber);
         span.addLocaleTag("option", option);
         span.addLocaleTag("datas", datas);

         Map<String, Object> requestData = option.toMap();
         requestData.put(REQUEST_DATAS, datas);

         ApiOperate apiOperate = OperateFactory.create("createAndSave");
         apiOperate.initialize(entityNumber, requestData);
         ApiResult apiResult = apiOperate.execute();
         span.addLocaleTag("result.success", apiResult == null ? null : apiResult.getSuccess());
         span.addLocaleTag("result.message", apiResult == null ? null : apiResult.getMessage());
         span.addLocaleTag("result.data", apiResult == null ? null : apiResult.getData());
         return apiResult;
      }

   }

   /**
    * Same flow as create, but with ApiModifyOption and the factory key "modify".
    */
   @Override
   public ApiResult modify(String entityNumber, List<Map<String, Object>> datas, ApiModifyOption option)
   {
      try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "modify"))
      {
         if (entityNumber == null || StringUtils.isBlank(entityNumber))
         {
            throw new IllegalArgumentException("entityNumber is null.");
         }

         if (datas == null)
         {
            throw new IllegalArgumentException("datas is null");
         }

         if (datas.isEmpty())
         {
            throw new IllegalArgumentException("datas is empty.");
         }

         for (Map<String, Object> data : datas)
         {
            if (data == null)
            {
               throw new IllegalArgumentException("data is null");
            }
         }

         if (option == null)
         {
            option = new ApiModifyOption();
         }

         span.addTag("entityNumber", entityNumber);
         span.addLocaleTag("option", option);
         span.addLocaleTag("datas", datas);

         Map<String, Object> requestData = option.toMap();
         requestData.put(REQUEST_DATAS, datas);

         ApiOperate apiOperate = OperateFactory.create("modify");
         apiOperate.initialize(entityNumber, requestData);
         ApiResult apiResult = apiOperate.execute();
         span.addLocaleTag("result.success", apiResult == null ? null : apiResult.getSuccess());
         span.addLocaleTag("result.message", apiResult == null ? null : apiResult.getMessage());
         span.addLocaleTag("result.data", apiResult == null ? null : apiResult.getData());
         return apiResult;
      }

   }

   /**
    * Same flow with ApiModifySaveOption and the key "modifyAndSave", except that entityNumber,
    * option and datas are not tagged on the span; only the result tags are added.
    */
   @Override
   public ApiResult modifyAndSave(String entityNumber, List<Map<String, Object>> datas, ApiModifySaveOption option)
   {
      try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "modifyAndSave"))
      {
         if (entityNumber == null || StringUtils.isBlank(entityNumber))
         {
            throw new IllegalArgumentException("entityNumber is null.");
         }

         if (datas == null)
         {
            throw new IllegalArgumentException("datas is null");
         }

         if (datas.isEmpty())
         {
            throw new IllegalArgumentException("datas is empty.");
         }

         for (Map<String, Object> data : datas)
         {
            if (data == null)
            {
               throw new IllegalArgumentException("data is null");
            }
         }

         if (option == null)
         {
            option = new ApiModifySaveOption();
         }

         Map<String, Object> requestData = option.toMap();
         requestData.put(REQUEST_DATAS, datas);

         // The operate is chosen by the key "modifyAndSave" and is initialized with the merged
         // request map before execute.
         ApiOperate apiOperate = OperateFactory.create("modifyAndSave");
         apiOperate.initialize(entityNumber, requestData);
         ApiResult apiResult = apiOperate.execute();
         span.addLocaleTag("result.success", apiResult == null ? null : apiResult.getSuccess());
         span.addLocaleTag("result.message", apiResult == null ? null : apiResult.getMessage());
         span.addLocaleTag("result.data", apiResult == null ? null : apiResult.getData());
         return apiResult;
      }

   }

}
