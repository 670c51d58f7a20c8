package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;

/**
 * What a business rule's actions run on: the rows that set the rule off, the model and what set it
 * off.
 */
public class BRExecuteContext {

	public RaiseEventType _raiseEventTypeFlag;

	private List<RowDataEntity> dataEntities = new ArrayList<>();
	private IDataModel model;

	public List<RowDataEntity> getDataEntities() {
		return dataEntities;
	}

	public void setDataEntities(List<? extends RowDataEntity> dataEntities) {
		this.dataEntities = new ArrayList<>(dataEntities);
	}

	public IDataModel getModel() {
		return model;
	}

	public void setModel(IDataModel model) {
		this.model = model;
	}
}
