// Stand-in for the platform's BizDataEventArgs: the arguments of a model event that no model here raises.
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs {
}
