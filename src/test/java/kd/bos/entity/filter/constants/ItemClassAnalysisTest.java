/*
 * Checks how the item-class equals and not-equals analyses turn a filter row on demo_bill's
 * itemclass field into a script condition, a readable description and a query filter. Each test
 * builds a ConditionVariableContext with context(): its first row compares a property of the
 * bd_material item type, and an optional second row picks the item type. The analysis writes its
 * results back into that context, and the test reads them from there. Main.setup() must have run
 * before any context() call, because context() reads demo_bill's metadata.
 */
package kd.bos.entity.filter.constants;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Main;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.ConditionVariableContext;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterRow;
import kd.bos.entity.property.ItemClassTypeProp;

class ItemClassAnalysisTest {

	@BeforeAll
	static void setup() {
		// Runs once for the class, before the first context() call looks up demo_bill and its
		// itemtype property.
		Main.setup();
	}

	/** A filter row on demo_bill's itemclass compared by PROPERTY, and a later row choosing TYPE if given, as Main.filter builds them. */
	private static ConditionVariableContext context(String property, String op, String value, String type) {
		MainEntityType bill = EntityMetadataCache.getDataEntityType("demo_bill");
		ItemClassTypeProp typeProp = (ItemClassTypeProp) bill.findProperty("itemtype");
		FilterObject filter = new FilterObject();
		// The compared property is always taken from bd_material's item type, even when a type row
		// names another type. The compare type is the equal one for "=" and "in" and the unequal
		// one for anything else, while op itself goes to the context unchanged.
		filter.getFilterRows().add(new FilterRow(0, new FilterField(bill.findProperty("itemclass"),
				typeProp.getItemTypes().get("bd_material").getProperty(property), "itemclass." + property),
				new CompareType("=".equals(op) || "in".equals(op) ? "等于" : "不等于"),
				List.of(value)));
		// The type row gets index 1, so row 0 stays the row that the context is built for at the
		// end.
		if (type != null) {
			filter.getFilterRows().add(new FilterRow(1, new FilterField(typeProp, typeProp, "itemtype"),
					new CompareType("等于"), List.of(type)));
		}
		// The context carries the raw operator, such as "in" or "!=", besides the compare type
		// chosen above.
		return new ConditionVariableContext(bill, filter, filter.getFilterRows().get(0), op);
	}

	private static String script(ItemClassEqualsAnalysis analysis, String property, String op, String value,
			String type) {
		// Each call gets a fresh context, so analyses and values tried in a row do not share
		// results; only the script is returned.
		ConditionVariableContext ctx = context(property, op, value, type);
		analysis.getScriptFilter(ctx);
		return ctx.getScript();
	}

	@Test
	void equalsFindsTheIdOfTheDefaultTypeAndFiltersByTheValue() {
		ConditionVariableContext ctx = context("number", "=", "M001", null);
		ItemClassEqualsAnalysis analysis = new ItemClassEqualsAnalysis();
		analysis.getScriptFilter(ctx);
		// With no type row, the lookup uses the default item type; number M001 is expected to
		// resolve to the single id 1001.
		assertEquals("itemclass = 1001", ctx.getScript());
		assertEquals("itemclass 等于 'M001'", ctx.getFilterDesc());
		analysis.getVariableFilter(ctx);
		// The query filter keeps the property path and tags the value with its type and field
		// instead of carrying the resolved id.
		assertEquals("itemclass.number = bd_material:itemclass:M001", ctx.getQFilter().toString());
	}

	@Test
	void equalsWithSeveralIdsOrNone() {
		ConditionVariableContext ctx = context("name", "in", "甲公司", "bd_customer");
		ItemClassEqualsAnalysis analysis = new ItemClassEqualsAnalysis();
		analysis.getScriptFilter(ctx);
		// Under bd_customer, the name matches two stored items, so "in" lists both ids.
		assertEquals("itemclass in (2001,2003)", ctx.getScript());
		analysis.getVariableFilter(ctx);
		assertEquals("itemclass.name in bd_customer:itemclass:[甲公司]", ctx.getQFilter().toString());
		// A value that matches no item gives a condition no row can meet, so the filter selects
		// nothing.
		assertEquals("itemclass != itemclass", script(new ItemClassEqualsAnalysis(), "number", "=", "Z99", "bd_customer"));
	}

	@Test
	void idPropertyIsTakenAsTheIdWithoutQuery() {
		// For the id property the value is used as the id directly, so 9999 appears even though no
		// such item is looked up.
		assertEquals("itemclass = 9999", script(new ItemClassEqualsAnalysis(), "id", "=", "9999", null));
	}

	@Test
	void notEqualsReversesTheScriptAndAcceptsAnAbsentItemOfTheType() {
		ItemClassNotEqualsAnalysis analysis = new ItemClassNotEqualsAnalysis();
		assertEquals("itemclass not in (2001,2003)", script(analysis, "name", "not in", "甲公司", "bd_customer"));
		// The not-equals form of "no match" is a condition every row meets.
		assertEquals("itemclass = itemclass", script(analysis, "number", "!=", "Z99", "bd_customer"));
		ConditionVariableContext ctx = context("number", "!=", "C002", "bd_customer");
		analysis.getScriptFilter(ctx);
		assertEquals("itemclass != 2002", ctx.getScript());
		assertEquals("itemclass 不等于 'C002'", ctx.getFilterDesc());
		analysis.getVariableFilter(ctx);
		// Besides the reversed comparison, bills with no itemclass whose itemtype is bd_customer
		// are also accepted.
		assertEquals("(itemclass.number != bd_customer:itemclass:C002) OR ((NOT EXISTS itemclass) AND (itemtype = bd_customer))",
				ctx.getQFilter().toString());
	}

	@Test
	void addItemClassTypeFilterAlsoAcceptsAnEmptyItemOfTheType() {
		ConditionVariableContext ctx = context("number", "=", "C002", "bd_customer");
		ItemClassEqualsAnalysis analysis = new ItemClassEqualsAnalysis();
		analysis.getVariableFilter(ctx);
		// Called after getVariableFilter, it ORs the item-type condition, with itemclass equal to
		// 0, onto the filter already in the context.
		analysis.addItemClassTypeFilter(ctx);
		assertEquals("(itemclass.number = bd_customer:itemclass:C002) OR ((itemtype = bd_customer) AND (itemclass = 0))",
				ctx.getQFilter().toString());
	}
}
