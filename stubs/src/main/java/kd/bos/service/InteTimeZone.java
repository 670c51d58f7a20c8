// Stand-in for the platform's InteTimeZone: the JVM's zone as the system zone, and user zones kept in memory.
package kd.bos.service;

import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class InteTimeZone {

	private static final Map<Long, TimeZone> USER_ZONES = new ConcurrentHashMap<>();

	private final TimeZone timeZone;

	private InteTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public static InteTimeZone getSysTimeZone() {
		return new InteTimeZone(TimeZone.getDefault());
	}

	/** The user's zone, the system zone when the user has none. */
	public static InteTimeZone getUserTimeZone(long userId) {
		return new InteTimeZone(USER_ZONES.getOrDefault(userId, TimeZone.getDefault()));
	}

	/** Host setup: the zone of a user's settings. */
	public static void setUserTimeZone(long userId, String zoneId) {
		USER_ZONES.put(userId, TimeZone.getTimeZone(zoneId));
	}
}
