// Stand-in for the platform's EntityTracer: tracing is off, so spans record nothing.
package kd.bos.dataentity.trace;

public class EntityTracer {

	public static EntityTraceSpan create(String type, String name) {
		return new EntityTraceSpan();
	}

	public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
		return new EntityTraceSpan();
	}

	public static boolean isRealtime() {
		return false;
	}

	public static void addLocaleTag(String key, Object value) {
		// tracing is off
	}
}
