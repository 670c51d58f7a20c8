/*
 * Tests the web-API operation service on the demo bill. Each test first runs Main.setup, then
 * calls create, createAndSave, modify or modifyAndSave, either on the service or through
 * OperateFactory. It checks the returned ApiResult rows against bills read back from storage. The
 * helpers build request maps, unwrap result rows, query stored bills by billno, and save fixture
 * bills that later modify calls must find again by their key fields.
 */
package kd.bos.entity.operate.webapi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Main;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.operate.webapi.ApiCreateOption;
import kd.bos.entity.operate.webapi.ApiModifyOption;
import kd.bos.entity.operate.webapi.ApiModifySaveOption;
import kd.bos.entity.operate.webapi.ApiOperate;
import kd.bos.entity.operate.webapi.ApiOperationServiceImpl;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ApiOperationServiceTest {

	private static final String BILL = "demo_bill";
	/**
	 * JUnit 5 makes a new test instance per test method by default, so each test gets its own
	 * service.
	 */
	private final ApiOperationServiceImpl service = new ApiOperationServiceImpl();

	@BeforeEach
	void setUp() {
		Main.setup();
	}

	/**
	 * keyValues are read as alternating key and value pairs after billno, so bill("x", "name",
	 * "n") gives {billno=x, name=n}. An odd count throws ArrayIndexOutOfBoundsException at
	 * keyValues[i + 1], and a non-String key throws ClassCastException.
	 */
	private static Map<String, Object> bill(String billno, Object... keyValues) {
		Map<String, Object> bill = new HashMap<>();
		bill.put("billno", billno);
		for (int i = 0; i < keyValues.length; i += 2) {
			bill.put((String) keyValues[i], keyValues[i + 1]);
		}
		return bill;
	}

	private static Map<String, Object> org(String number) {
		return Map.of("number", number);
	}

	/**
	 * This only holds for results whose data is a list of row maps. The factory's createAndSave
	 * returns an OperationResult instead, so rows must not be used on it.
	 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> rows(ApiResult result) {
		return (List<Map<String, Object>>) result.getData();
	}

	/**
	 * Returns every bill with that billno, so the duplicates saved in keyFieldsFindNoneOrSeveral
	 * come back as several entries.
	 */
	private static List<DynamicObject> stored(String billno) {
		return BusinessDataServiceHelper.query(BILL, new QFilter[] { new QFilter("billno", "=", billno) });
	}

	/**
	 * Gives null when the reference field is empty, so tests can tell an unfilled org from a
	 * filled one.
	 */
	private static String number(DynamicObject bill, String field) {
		DynamicObject value = (DynamicObject) bill.get(field);
		return value == null ? null : value.getString("number");
	}

	/**
	 * Fails the test with the service's message if the save fails, and returns the id of the first
	 * result row for later lookups.
	 */
	private Object save(Map<String, Object> data) {
		ApiResult result = service.createAndSave(BILL, List.of(data), null);
		assertTrue(result.getSuccess(), result.getMessage());
		return rows(result).get(0).get("id");
	}

	@Test
	void createConvertsWithoutSaving() {
		ApiResult result = service.create(BILL, List.of(bill("create1", "name", "n", "org", org("100"),
				"entryentity", List.of(Map.of("itemname", "bolt")))), null);
		assertTrue(result.getSuccess());
		DynamicObject bill = (DynamicObject) rows(result).get(0).get("bill");
		assertEquals("n", bill.get("name"));
		// Neither settleorg nor the entry's entryorg is in the request; the test expects the
		// bill's rules to fill both from org 100.
		assertEquals("100", number(bill, "settleorg"));
		assertEquals("100", number(bill.getDynamicObjectCollection("entryentity").get(0), "entryorg"));
		// create only converts the data, so nothing with this billno may be stored.
		assertTrue(stored("create1").isEmpty());
	}

	@Test
	void createAndSaveStoresTheBill() {
		ApiResult result = service.createAndSave(BILL, List.of(bill("cas1", "name", "n", "org", org("200"))), null);
		assertTrue(result.getSuccess());
		Map<String, Object> row = rows(result).get(0);
		assertEquals("cas1", row.get("number"));
		DynamicObject stored = BusinessDataServiceHelper.loadSingle(row.get("id"), BILL);
		assertEquals("n", stored.get("name"));
		assertEquals("200", number(stored, "settleorg"));
	}

	@Test
	void modifyChangesTheFoundBillWithoutSaving() {
		Object id = save(bill("mod1", "name", "old"));
		ApiModifyOption option = new ApiModifyOption();
		option.setKeyFields("billno");
		ApiResult result = service.modify(BILL, List.of(bill("mod1", "name", "new")), option);
		assertTrue(result.getSuccess());
		// The result keeps the saved bill's id, which shows the bill was found by billno rather
		// than created anew.
		assertEquals(id, rows(result).get(0).get("id"));
		assertEquals("new", ((DynamicObject) rows(result).get(0).get("bill")).get("name"));
		// modify does not save, so storage still holds the old name.
		assertEquals("old", stored("mod1").get(0).get("name"));
	}

	@Test
	void modifyAndSaveStoresTheChange() {
		save(bill("mas1", "name", "old"));
		ApiModifySaveOption option = new ApiModifySaveOption();
		option.setKeyFields("billno");
		ApiResult result = service.modifyAndSave(BILL, List.of(bill("mas1", "name", "new")), option);
		assertTrue(result.getSuccess());
		assertEquals("new", stored("mas1").get(0).get("name"));
	}

	@Test
	void factorySavesASingleBillGivenAsData() {
		Map<String, Object> request = new HashMap<>();
		// A single bill under "data", not a list under "datas".
		request.put("data", bill("single1", "org", org("100")));
		ApiOperate operate = OperateFactory.create("createAndSave");
		operate.initialize(BILL, request);
		ApiResult result = operate.execute();
		assertTrue(result.getSuccess());
		// Through the factory, createAndSave's data is an OperationResult with the saved keys, not
		// the row list that rows expects.
		assertEquals(1, ((OperationResult) result.getData()).getSuccessPkIds().size());
		assertEquals("100", number(stored("single1").get(0), "settleorg"));
	}

	/** Creates through the factory with a listener on the model that records its events. */
	private DynamicObject createWatched(String billno, ApiCreateOption option, List<String> events) {
		// The option's map becomes the request and the bills are added to it. The listener must be
		// attached after initialize, which creates the view, and before execute, so it can record
		// the conversion's events.
		Map<String, Object> request = option.toMap();
		request.put("datas", List.of(bill(billno, "org", org("100"))));
		AbstractApiOperate operate = (AbstractApiOperate) OperateFactory.create("create");
		operate.initialize(BILL, request);
		class Listener implements IDataModelListener, IDataModelChangeListener {
			public void propertyChanged(PropertyChangedArgs e) {
				events.add("changed");
			}

			public void afterImportData(ImportDataEventArgs e) {
				events.add("afterImport");
			}
		}
		operate.getView().getModel().getService(ModelEventProxy.class).addListener(new Listener());
		return (DynamicObject) rows(operate.execute()).get(0).get("bill");
	}

	@Test
	void optionsSwitchRulesAndEvents() {
		List<String> events = new ArrayList<>();
		// With default options the business rules run, filling settleorg, and only afterImport is
		// raised.
		DynamicObject bill = createWatched("opt1", new ApiCreateOption(), events);
		assertEquals("100", number(bill, "settleorg"));
		assertEquals(List.of("afterImport"), events);

		events.clear();
		ApiCreateOption option = new ApiCreateOption();
		option.setFireBizRule(false);
		option.setFireAfterImportData(false);
		bill = createWatched("opt2", option, events);
		// With rules off, nothing fills settleorg from org, and neither event is raised.
		assertNull(bill.get("settleorg"));
		assertEquals(List.of(), events);

		// The option is reused with rules still off. The test expects property-change handling
		// alone to fill settleorg and to raise "changed".
		option.setFirePropChanged(true);
		bill = createWatched("opt3", option, events);
		assertEquals("100", number(bill, "settleorg"));
		assertTrue(events.contains("changed"));
		assertFalse(events.contains("afterImport"));
	}

	@Test
	void updateFieldsLimitTheConvertedFields() {
		ApiCreateOption option = new ApiCreateOption();
		option.setUpdateFields(List.of("name", "billno"));
		ApiResult result = service.create(BILL, List.of(bill("upd1", "name", "n", "org", org("100"))), option);
		DynamicObject bill = (DynamicObject) rows(result).get(0).get("bill");
		assertEquals("upd1", bill.get("billno"));
		assertEquals("n", bill.get("name"));
		// org is not in updateFields, so it stays empty even though the request gives it.
		assertNull(bill.get("org"));
	}

	@Test
	void keyFieldsFindNoneOrSeveral() {
		save(bill("key-dup"));
		// Two stored bills with the same billno set up the case where the key matches several
		// rows.
		save(bill("key-dup"));
		ApiModifyOption option = new ApiModifyOption();
		option.setKeyFields("billno");
		// One bill matches nothing and the other matches two. The whole result fails, and the
		// messages appear in request order.
		ApiResult result = service.modify(BILL, List.of(bill("key-none"), bill("key-dup")), option);
		assertFalse(result.getSuccess());
		assertEquals("数据更新失败，系统找不到“billno=key-none”的数据行", rows(result).get(0).get("message"));
		assertTrue(((String) rows(result).get(1).get("message")).startsWith("存在多条满足覆盖条件的数据:"));
	}

	@Test
	void keyFieldsMatchRowsGivingTheOrgByNumberOrById() {
		save(bill("key-no", "org", org("100")));
		save(bill("key-id", "org", org("100")));
		ApiModifyOption option = new ApiModifyOption();
		option.setKeyFields("billno,org");
		ApiResult result = service.modify(BILL, List.of(bill("key-no", "org", org("100")),
				bill("key-id", "org", Map.of("id", 100L))), option);
		assertTrue(result.getSuccess(), result.getMessage());
	}

	@Test
	void submittedAndAuditedBillsNeedRmStatusControl() {
		save(bill("st-b", "billstatus", "B"));
		save(bill("st-c", "billstatus", "C"));
		List<Map<String, Object>> datas = List.of(bill("st-b", "name", "x"), bill("st-c", "name", "x"));
		ApiModifyOption option = new ApiModifyOption();
		option.setKeyFields("billno");
		ApiResult result = service.modify(BILL, datas, option);
		assertFalse(result.getSuccess());
		assertEquals("数据已提交，不允许修改。", rows(result).get(0).get("message"));
		assertEquals("数据已审核，不允许修改。", rows(result).get(1).get("message"));

		// With rmStatusControl set, the same submitted and audited bills may be modified.
		option.setRmStatusControl(true);
		assertTrue(service.modify(BILL, datas, option).getSuccess());
	}

	@Test
	void createAndSaveReportsAFailedBillAmongSavedOnes() {
		// The test expects org number 999 to fail only the second bill, while the first is still
		// saved; each bill gets its own success flag.
		ApiResult result = service.createAndSave(BILL, List.of(bill("fail-ok", "org", org("100")),
				bill("fail-bad", "org", org("999"))), null);
		assertFalse(result.getSuccess());
		assertEquals(true, rows(result).get(0).get("success"));
		assertEquals(false, rows(result).get(1).get("success"));
		assertEquals(1, stored("fail-ok").size());
		assertTrue(stored("fail-bad").isEmpty());
	}

	@Test
	void modifyAndSaveSkipsABillLockedByAnotherUser() {
		Object id = save(bill("lock1", "name", "old"));
		// Takes the modify lock as user 9, so that the bill is held by someone other than the user
		// who then modifies it.
		RequestContext.get().setCurrUserId(9);
		Map<String, Object> lock = Map.of("dataObjId", String.valueOf(id), "groupId",
				MutexHelper.getMutexGroupId(BILL, "modify"), "entityKey", BILL, "operationKey", "modify");
		// batchrequire maps each data id text to whether its lock was taken, which must be true
		// here.
		assertTrue(DataMutex.create().batchrequire(List.of(lock)).get(String.valueOf(id)));
		// The modify call then runs as user 1, who finds the bill locked by user 9.
		RequestContext.get().setCurrUserId(1);
		ApiModifySaveOption option = new ApiModifySaveOption();
		option.setKeyFields("billno");
		ApiResult result = service.modifyAndSave(BILL, List.of(bill("lock1", "name", "new")), option);
		// The lock is released before the asserts, so a failing assert cannot leave it held for
		// later tests.
		DataMutex.create().batchRelease(List.of(lock));
		assertFalse(result.getSuccess());
		assertEquals("张三正在编辑该记录", rows(result).get(0).get("message"));
		assertEquals("old", stored("lock1").get(0).get("name"));
	}

	@Test
	void argumentsAreChecked() {
		List<Map<String, Object>> datas = List.of(bill("arg1"));
		// A blank entity number is rejected like a missing one, and an empty datas list also
		// throws.
		assertEquals("entityNumber is null.", assertThrows(IllegalArgumentException.class,
				() -> service.create(" ", datas, null)).getMessage());
		assertEquals("datas is empty.", assertThrows(IllegalArgumentException.class,
				() -> service.modifyAndSave(BILL, List.of(), null)).getMessage());
		// An entity the API refuses gives no exception; the failure comes back in the result as
		// HTTP 400 with the code api_param_validate.
		ApiResult result = service.createAndSave("perm_olddataruleenable", datas, null);
		assertFalse(result.getSuccess());
		assertEquals(400, result.getHttpStatus());
		assertEquals("api_param_validate", result.getErrorCode());
	}
}
