package kd.bos.entity.operate.webapi;

import java.util.Map;

/**
 * Options of a create-and-save request: those of create, and how the save runs.
 */
public class ApiCreateSaveOption extends ApiCreateOption {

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
