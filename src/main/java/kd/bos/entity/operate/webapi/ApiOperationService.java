package kd.bos.entity.operate.webapi;

import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * The web API's save-type operations on bills: create (convert without saving), create and save,
 * modify (convert stored bills without saving) and modify and save.
 */
public interface ApiOperationService {

	ApiResult create(String entityNumber, List<Map<String, Object>> datas, ApiCreateOption option);

	ApiResult createAndSave(String entityNumber, List<Map<String, Object>> datas, ApiCreateSaveOption option);

	ApiResult modify(String entityNumber, List<Map<String, Object>> datas, ApiModifyOption option);

	ApiResult modifyAndSave(String entityNumber, List<Map<String, Object>> datas, ApiModifySaveOption option);
}
