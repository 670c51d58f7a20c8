// Stand-in for the platform's WfSensitiveCloseCallBack: the workflow's callback when its sensitive-field page closes; no workflow runs here.
package kd.bos.entity.wf;

public class WfSensitiveCloseCallBack {
}
