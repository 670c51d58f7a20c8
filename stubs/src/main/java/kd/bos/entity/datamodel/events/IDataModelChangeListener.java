// Stand-in for the platform's IDataModelChangeListener: a plug-in told of a model's value changes.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {

	void propertyChanged(PropertyChangedArgs e);
}
