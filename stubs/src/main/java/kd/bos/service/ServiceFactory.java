// Stand-in for the platform's ServiceFactory: the services that the host registers, by interface; null for others.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {

	private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

	/** Host setup: the implementation of a service. */
	public static <T> void register(Class<T> serviceType, T service) {
		SERVICES.put(serviceType, service);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> serviceType) {
		return (T) SERVICES.get(serviceType);
	}
}
