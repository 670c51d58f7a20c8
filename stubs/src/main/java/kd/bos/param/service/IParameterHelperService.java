// Stand-in for the platform's IParameterHelperService: the organisation whose parameters are the defaults.
package kd.bos.param.service;

public interface IParameterHelperService {

	long getParamRootOrgId();
}
