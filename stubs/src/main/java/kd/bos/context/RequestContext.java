// Stand-in for the platform's RequestContext: one current request for the whole process, holding the user.
package kd.bos.context;

public class RequestContext {

	private static final RequestContext CURRENT = new RequestContext();

	private volatile long currUserId;

	public static RequestContext get() {
		return CURRENT;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}
}
