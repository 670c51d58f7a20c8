// Stand-in for the platform's ClickEventArgs: a click on a task entry.
package kd.bos.schedule.form.event;

import java.util.EventObject;

public class ClickEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	public ClickEventArgs(Object source) {
		super(source);
	}
}
