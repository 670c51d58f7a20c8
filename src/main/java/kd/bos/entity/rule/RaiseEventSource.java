package kd.bos.entity.rule;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;

/**
 * What sets business rules off: the event, the rows, and its source: the field whose value changed,
 * or the entity whose data was initialized.
 */
public class RaiseEventSource {

	private final RaiseEventType eventType;
	private final List<? extends RowDataEntity> rows;
	private final Object source;

	public RaiseEventSource(RaiseEventType eventType, List<? extends RowDataEntity> rows, Object source) {
		this.eventType = eventType;
		this.rows = rows;
		this.source = source;
	}

	public RaiseEventType getEventType() {
		return eventType;
	}

	public List<? extends RowDataEntity> getRows() {
		return rows;
	}

	/** The key rules are registered under: the field's key, or the entity's name. */
	public String getTriggerKey() {
		return source instanceof IDataEntityProperty ? ((IDataEntityProperty) source).getName()
				: ((IDataEntityType) source).getName();
	}
}
