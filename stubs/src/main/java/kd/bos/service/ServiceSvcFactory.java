// Stand-in for the platform's ServiceSvcFactory: the parameter service, with the root organisation 1.
package kd.bos.service;

import kd.bos.param.service.IParameterHelperService;

public class ServiceSvcFactory {

	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> serviceType) {
		if (serviceType == IParameterHelperService.class) {
			return (T) (IParameterHelperService) () -> 1L;
		}
		return null;
	}
}
