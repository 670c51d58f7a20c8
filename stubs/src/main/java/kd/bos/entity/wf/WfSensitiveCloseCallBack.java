// Stand-in for the platform's WfSensitiveCloseCallBack.
package kd.bos.entity.wf;

public class WfSensitiveCloseCallBack {
}
