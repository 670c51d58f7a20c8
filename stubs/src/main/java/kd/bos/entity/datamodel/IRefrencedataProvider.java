// Stand-in for the platform's IRefrencedataProvider: a model that can load the records its fields refer to.
package kd.bos.entity.datamodel;

public interface IRefrencedataProvider {
}
