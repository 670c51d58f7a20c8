// Stand-in for the platform's RequestContext: the current request of a thread, holding the user; a new thread
// starts with the main thread's user until a context is copied onto it.
package kd.bos.context;

public class RequestContext {

	private static final RequestContext MAIN = new RequestContext();
	private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(() -> MAIN);

	private volatile long currUserId;

	public static RequestContext get() {
		return CURRENT.get();
	}

	/** Makes a copy of the context the current one of this thread. */
	public static RequestContext copyAndSet(RequestContext context) {
		RequestContext copy = new RequestContext();
		copy.currUserId = context.currUserId;
		CURRENT.set(copy);
		return copy;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}

	/** The client is the web here. */
	public String getClient() {
		return "web";
	}
}
