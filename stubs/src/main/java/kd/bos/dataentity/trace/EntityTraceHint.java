// Stand-in for the platform's EntityTraceHint: how a span links to the monitoring system.
package kd.bos.dataentity.trace;

public class EntityTraceHint {

	public static EntityTraceHint getHintDisLinkAPM() {
		return new EntityTraceHint();
	}
}
