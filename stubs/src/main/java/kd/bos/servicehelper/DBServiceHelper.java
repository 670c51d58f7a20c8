// Stand-in for the platform's DBServiceHelper: new keys from a counter that starts above the int range.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {

	private static final AtomicLong NEXT_ID = new AtomicLong(Integer.MAX_VALUE + 1L);

	public static long genGlobalLongId() {
		return NEXT_ID.incrementAndGet();
	}

	public static String genStringId() {
		return String.valueOf(genGlobalLongId());
	}
}
