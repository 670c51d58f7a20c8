// Stand-in for the platform's EntyRowMatchStyle: how a data package's entry rows meet the bill's rows.
package kd.bos.form.operate.webapi;

public enum EntyRowMatchStyle {
	PrimaryKey, Postion;

	public static EntyRowMatchStyle valueOf(Integer value) {
		return values()[value];
	}
}
