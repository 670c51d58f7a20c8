// Stand-in for the platform's ShowType: how a page is opened.
package kd.bos.form;

public enum ShowType {
	Modal, Floating, MainNewTabPage
}
