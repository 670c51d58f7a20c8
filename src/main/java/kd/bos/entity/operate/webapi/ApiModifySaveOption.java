package kd.bos.entity.operate.webapi;

import java.util.Map;

/**
 * Options of a modify-and-save request: those of modify, the edit locks and how the save runs.
 */
public class ApiModifySaveOption extends ApiModifyOption {

	/** Whether the bills are changed without taking their edit locks (default false). */
	public void setMutexIgnoreModify(boolean mutexIgnoreModify) {
		putOption("mutex_ignoremodify", mutexIgnoreModify);
	}

	/** The import type handed to the save. */
	public void setImporttype(String importtype) {
		putOption("importtype", importtype);
	}

	/** Variables of the save's operate option. */
	public void setOptionVariables(Map<String, String> optionVariables) {
		putRequestData("optionvariables", optionVariables);
	}

	/** The save operation's key, when the bill has several. */
	public void setOpKey(String opKey) {
		putRequestData("opKey", opKey);
	}
}
