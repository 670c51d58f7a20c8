package kd.bos.entity.operate.webapi;

/**
 * Options of a modify request: the flags of create (the after-create event does not apply), and how
 * the stored bills are found and changed.
 */
public class ApiModifyOption extends ApiCreateOption {

	/** The fields, comma-separated, that find a stored bill when the data carries no id. */
	public void setKeyFields(String keyFields) {
		putOption("KeyFields", keyFields);
	}

	/** How entry rows of the data meet the stored rows (default by primary key). */
	public void setEntyRowMatchStyle(Integer entyRowMatchStyle) {
		putOption("entyRowMatchStyle", entyRowMatchStyle);
	}

	/** Whether submitted and audited bills may be changed too (default false). */
	public void setRmStatusControl(boolean rmStatusControl) {
		putOption("rmStatusControl", rmStatusControl);
	}
}
