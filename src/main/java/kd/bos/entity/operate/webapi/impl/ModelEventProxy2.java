/*
 * Data-model event proxy whose property-change events can be switched off or narrowed to rule
 * execution. Both flags default to true, and then the proxy behaves like its parent. With
 * firePropChanged false, property changes reach only raiseRuleListener, and only while fireBizRule
 * is true. After-import events skip the platform's DataModelChangeListener. Number-based set-value
 * events are dropped. The remaining fire methods pass straight through to the parent.
 */
package kd.bos.entity.operate.webapi.impl;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterTogetherMoveEntryRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.BeforeTogetherMoveEntryRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.DragRowGridToGridEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.datamodel.events.TotalEntriesEventArgs;

/**
 * 数据模型事件代理 <br>
 * 用以自定义事件的触发
 * 
 */
@SuppressWarnings({ "deprecation" })
public class ModelEventProxy2 extends ModelEventProxy {

	// Consulted only when firePropChanged is false; it decides whether raiseRuleListener still
	// gets the change.
	private boolean fireBizRule = true;
	// When true, property changes follow the parent's normal dispatch and the other two fields are
	// ignored.
	private boolean firePropChanged = true;
	// Optional single receiver for property changes while normal dispatch is off; null means
	// nothing receives them.
	private IDataModelChangeListener raiseRuleListener = null;

	/**
	 * @return the fireBizRule
	 */
	public boolean isFireBizRule() {
		return fireBizRule;
	}

	/**
	 * @param fireBizRule
	 *            the fireBizRule to set
	 */
	public void setFireBizRule(boolean fireBizRule) {
		this.fireBizRule = fireBizRule;
	}

	/**
	 * @return the firePropChanged
	 */
	public boolean isFirePropChanged() {
		return firePropChanged;
	}

	/**
	 * @param firePropChanged
	 *            the firePropChanged to set
	 */
	public void setFirePropChanged(boolean firePropChanged) {
		this.firePropChanged = firePropChanged;
	}

	/**
	 * @param raiseRuleListener
	 *            the raiseRuleListener to set
	 */
	public void setRaiseRuleListener(IDataModelChangeListener raiseRuleListener) {
		this.raiseRuleListener = raiseRuleListener;
	}

	/**
	 * 判断是否是数据模型变更监听器
	 * 
	 * @param listener
	 * @return
	 */
	private boolean isDataModelChangeListener(IDataModelListener listener) {
		// Matches on the exact class name string, so a subclass of that listener is not matched
		// and still receives the event.
		return StringUtils.equals(listener.getClass().getName(), "kd.bos.mvc.form.DataModelChangeListener");
	}

	public IDataModelChangeListener getRaiseRuleListener() {
		return this.raiseRuleListener;
	}

	// This method and the plain overrides below only delegate to the parent, keeping its behaviour
	// for those events.
	public void fireAfterCreateNewData(EventObject e) {
		super.fireAfterCreateNewData(e);
	}

	public void fireInitImportData(InitImportDataEventArgs e) {
		super.fireInitImportData(e);
	}

	public void fireBeforeImportData(BeforeImportDataEventArgs e) {
		super.fireBeforeImportData(e);
	}

	public void fireQueryImportBasedata(QueryImportBasedataEventArgs e) {
		super.fireQueryImportBasedata(e);
	}

	public void fireBeforeImportEntry(BeforeImportEntryEventArgs e) {
		super.fireBeforeImportEntry(e);
	}

	public void fireAfterImportData(ImportDataEventArgs e) {

		// The parent's helper supplies each import listener. The lambda sends afterImportData to
		// all except the platform DataModelChangeListener. The method name and argument types are
		// passed along to that helper.
		invokeModelImportListenerMethod(
				modelListener -> {
					if (!isDataModelChangeListener(modelListener)) {
						modelListener.afterImportData(e);
					}
				},
				"afterImportData", 
				new Class[] { ImportDataEventArgs.class });
	}
	
	public void fireLoadData(LoadDataEventArgs e) {
		super.fireLoadData(e);
	}
	
	public void fireCreateNewData(BizDataEventArgs e) {
		super.fireCreateNewData(e);
	}

	public void fireBeforePopertyChanged(PropertyChangedArgs e) {
		super.fireBeforePopertyChanged(e);
	}
	
	// The three cases: firePropChanged true gives normal dispatch. Otherwise, with fireBizRule
	// true, only raiseRuleListener is told, if one is set. With both flags false, no listener sees
	// the change.
	public void firePopertyChanged(PropertyChangedArgs e) {
		if (isFirePropChanged()) {
			super.firePopertyChanged(e);
		}
		else if (isFireBizRule()) {
			// 可能需要执行业务规则
			IDataModelChangeListener listener = getRaiseRuleListener();
			if (listener != null) {
				listener.propertyChanged(e);
			}
		}
	}
	
	public void fireInitPopertyChanged(PropertyChangedArgs e) {
		super.fireInitPopertyChanged(e);
	}

	public void fireBeforeAddRow(BeforeAddRowEventArgs e) {
		super.fireBeforeAddRow(e);
	}
	
	public void fireAfterAddRow(AfterAddRowEventArgs e) {
		super.fireAfterAddRow(e);
	}
	
	public void fireBeforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.fireBeforeDeleteRow(e);
	}	
	
	public void fireAfterDeleteRow(AfterDeleteRowEventArgs e) {
		super.fireAfterDeleteRow(e);
	}
	
	public void fireBeforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
		super.fireBeforeDeleteEntry(e);
	}
	
	public void fireAfterDeleteEntry(AfterDeleteEntryEventArgs e) {
		super.fireAfterDeleteEntry(e);
	}
	
	public void fireAfterMoveEntryUp(AfterMoveEntryEventArgs e) {
		super.fireAfterMoveEntryUp(e);
	}
	
	public void fireAfterMoveEntryDown(AfterMoveEntryEventArgs e) {
		super.fireAfterMoveEntryDown(e);
	}
	
	public void fireAfterTogetherMoveEntryRow(AfterTogetherMoveEntryRowEventArgs e) {
		super.fireAfterTogetherMoveEntryRow(e);
	}
	
	public void fireBeforeTogetherMoveEntryRow(BeforeTogetherMoveEntryRowEventArgs e) {
		super.fireBeforeTogetherMoveEntryRow(e);
	}
	
	public void fireGetEntityType(GetEntityTypeEventArgs e) {
		super.fireGetEntityType(e);
	}
	
	// The empty body means no listener ever receives this event through this proxy.
	public void fireBeforeSetItemValueByNumber(BeforeSetItemValueEventArgs e) {
		
	}
	
	public void fireAfterSetEntryTop(AfterMoveEntryEventArgs e) {
		super.fireAfterSetEntryTop(e);
	}
	
	public void fireAfterSetEntryBottom(AfterMoveEntryEventArgs e) {
		super.fireAfterSetEntryBottom(e);
	}
	
	public void fireBeforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
		super.fireBeforeBatchFillEntry(e);
	}
	
	public void fireTotalEntries(TotalEntriesEventArgs e) {
		super.fireTotalEntries(e);
		
	}
	
	public void fireDragRowGridToGrid(DragRowGridToGridEventArgs e) {
		super.fireDragRowGridToGrid(e);
	}
	
	
}
