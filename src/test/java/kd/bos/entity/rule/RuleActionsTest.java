/*
 * Tests how the demo bill's org fills settleorg on the header and entryorg on each entry row. Some
 * tests let the model's own rules react to setValue; one runs UpdateOrgDelegateAction directly
 * with a hand-built BRExecuteContext, switching the event type between runs. Main.setup runs once
 * for the class, and each test opens its own bill with three entry rows.
 */
package kd.bos.entity.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Main;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.mvc.bill.BillView;

class RuleActionsTest {

	@BeforeAll
	static void setup() {
		Main.setup();
	}

	/** A new demo bill with three entry rows, opened as Main.newBill does. */
	private static IDataModel newBill() {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId("demo_bill");
		BillView bill = new BillView();
		bill.initialize(parameter);
		// The entry rows are added after createNewData, so the bill has exactly three of them.
		bill.getModel().createNewData();
		for (int i = 0; i < 3; i++) {
			bill.getModel().getEntryEntity("entryentity").addNew();
		}
		return bill.getModel();
	}

	/** The org keys of settleorg and of entryorg in rows 0 to 2. */
	private static List<Object> orgs(IDataModel model) {
		return List.of(pk(model, "settleorg", -1), pk(model, "entryorg", 0), pk(model, "entryorg", 1),
				pk(model, "entryorg", 2));
	}

	/**
	 * Row -1 reads the header field. An empty cell gives "-", because List.of in orgs throws on
	 * null elements.
	 */
	private static Object pk(IDataModel model, String key, int row) {
		Object value = model.getValue(key, row);
		return value == null ? "-" : ((DynamicObject) value).getPkValue();
	}

	@Test
	void orgFillsSettleOrgOnHeaderAndEntryOrgOnEveryRow() {
		IDataModel model = newBill();
		model.setValue("org", 200L, -1);
		assertEquals(List.of(200L, 200L, 200L, 200L), orgs(model));
		assertEquals("200", ((DynamicObject) model.getValue("settleorg")).getString("number"));
	}

	@Test
	void cellsHoldingValuesAreKeptUnlessFieldChanged() {
		IDataModel model = newBill();
		model.setValue("org", 100L, -1);
		model.setValue("settleorg", 200L, -1);
		model.setValue("entryorg", 200L, 1);
		// After org fills everything with 100, settleorg and row 1 are set to 200 and row 2 is
		// cleared.
		model.setValue("entryorg", null, 2);
		BRExecuteContext context = new BRExecuteContext();
		context.setModel(model);
		context.setDataEntities(List.of(new RowDataEntity(0, model.getDataEntity())));
		// Under Initialized the action fills only empty cells: row 2 gets 100, while the 200s are
		// kept.
		context._raiseEventTypeFlag = RaiseEventType.Initialized;
		UpdateOrgDelegateAction action = new UpdateOrgDelegateAction();
		action.setParameter(Map.of("orgField", "org"));
		action.execute(context);
		assertEquals(List.of(200L, 100L, 200L, 100L), orgs(model));
		// Under FieldChanged the action overwrites every cell with org's 100.
		context._raiseEventTypeFlag = RaiseEventType.FieldChanged;
		action.execute(context);
		assertEquals(List.of(100L, 100L, 100L, 100L), orgs(model));
		model.setValue("settleorg", 200L, -1);
		context._raiseEventTypeFlag = RaiseEventType.Initialized;
		action.execute(context);
		// Back under Initialized, a settleorg that already holds 200 is left as it is.
		assertEquals(200L, pk(model, "settleorg", -1));
	}

	@Test
	void settingNameRaisesOrgsRulesAgain() {
		IDataModel model = newBill();
		model.setValue("org", 100L, -1);
		model.setValue("settleorg", 200L, -1);
		model.setValue("entryorg", 200L, 1);
		assertEquals(List.of(200L, 100L, 200L, 100L), orgs(model));
		// Setting name is expected to raise the org rules again, and they overwrite the manual
		// values as FieldChanged does.
		model.setValue("name", "x", -1);
		assertEquals(List.of(100L, 100L, 100L, 100L), orgs(model));
	}
}
