// Stand-in for the platform's EntityTraceSpan: a span that records nothing.
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {

	public boolean isRealtime() {
		return false;
	}

	public void addTag(String key, String value) {
		// tracing is off
	}

	public void addLocaleTag(String key, Object value) {
		// tracing is off
	}

	public void error(Throwable error) {
		// tracing is off
	}

	@Override
	public void close() {
		// tracing is off
	}
}
