/*
 * Checks batch execution of list operations in two ways: through Main's commands, where a list
 * operation over more bills than the batch size opens a progress form and runs in the background,
 * and by building OpBatchExecuter directly and running it on the test thread. An executer is known
 * by a task string, and its progress, completion, error and serialized merged result are read
 * through OpBatchExecuter's static methods under that string. For this reason tearDown clears
 * every task name a test registered and resets the example's delay. create() stores bills in
 * chosen statuses, so that the ones not in B fail audit.
 */
package kd.bos.entity.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Main;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Batch execution: through the example as a user does, and OpBatchExecuter run directly. */
class OpBatchTest {

	private static final String BILL = "demo_bill";

	/**
	 * Task names this test registered; JUnit's default creates a new instance for each test, so
	 * the list starts empty each time.
	 */
	private final List<String> tasks = new ArrayList<>();

	@BeforeEach
	void setUp() {
		Main.setup();
	}

	@AfterEach
	void tearDown() {
		// Resets the per-batch delay that some tests set to slow the background run.
		run("delay 0");
		// Removes the state kept under each task name, so the next test starts with none left
		// under these names.
		tasks.forEach(OpBatchExecuter::clearCache);
	}

	private static String run(String... lines) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
		for (String line : lines) {
			Main.run(line, out);
		}
		return bytes.toString(StandardCharsets.UTF_8).replace("\r\n", "\n");
	}

	/** Stores bills PREFIX1, PREFIX2, ... in these statuses; gives their keys and bill numbers. */
	private static Map<Object, String> create(String prefix, String statuses) {
		List<String> datas = new ArrayList<>();
		for (int i = 1; i <= statuses.length(); i++) {
			// One JSON object per status character: prefix "OBD" with "BBABB" gives OBD1 to OBD5,
			// with OBD3 in status A. List.toString joins them as a JSON array.
			datas.add("{\"billno\":\"" + prefix + i + "\",\"billstatus\":\"" + statuses.charAt(i - 1) + "\"}");
		}
		assertTrue(run("api createAndSave " + BILL + " " + datas).startsWith("success=true"));
		Map<Object, String> bills = new LinkedHashMap<>();
		for (int i = 1; i <= statuses.length(); i++) {
			// Keys are looked up after storing, and the LinkedHashMap keeps creation order, so
			// position i holds bill PREFIXi.
			bills.put(bill(prefix + i).getPkValue(), prefix + i);
		}
		return bills;
	}

	private static DynamicObject bill(String billNo) {
		return BusinessDataServiceHelper.query(BILL, new QFilter[] { new QFilter("billno", "=", billNo) }).get(0);
	}

	private static String statuses(Map<Object, String> bills) {
		// Gives one status letter per bill in creation order, such as "CCABC".
		return bills.values().stream().map(no -> bill(no).getString("billstatus")).collect(Collectors.joining());
	}

	private static List<Object> keys(Map<Object, String> bills, int... positions) {
		List<Object> pks = new ArrayList<>(bills.keySet());
		// Positions count from 1, matching the bill number suffixes.
		return Arrays.stream(positions).mapToObj(i -> pks.get(i - 1)).collect(Collectors.toList());
	}

	/** A new executer of audit over the bills, with option variables given as name, value, ... */
	private OpBatchExecuter executer(String task, Map<Object, String> bills, int batchSize, String... vars) {
		// Registered first, so tearDown clears the task even when building or running the executer
		// fails.
		tasks.add(task);
		OperateOption option = OperateOption.create();
		// Reads the variables in name, value pairs, so vars must hold an even number of strings.
		for (int i = 0; i < vars.length; i += 2) {
			option.setVariableValue(vars[i], vars[i + 1]);
		}
		// The operation is always audit, over the keys in creation order.
		OpBatchExecuter executer = new OpBatchExecuter(task, BILL, "audit", new LinkedHashSet<>(bills.keySet()), option,
				batchSize);
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		// Each selected row carries its bill number, which the batch error messages quote.
		bills.forEach((pk, billNo) -> {
			ListSelectedRow row = new ListSelectedRow(pk);
			row.setBillNo(billNo);
			rows.add(row);
		});
		executer.setListSelectedRows(rows);
		return executer;
	}

	/** Runs on this thread; the merged result it left for the list. */
	private OperationResult execute(String task, Map<Object, String> bills, int batchSize, String... vars) {
		// run() executes on this thread, so the task is finished and completed as soon as it
		// returns.
		executer(task, bills, batchSize, vars).run();
		assertTrue(OpBatchExecuter.isFinished(task) && OpBatchExecuter.isCompleted(task));
		// The merged result is stored as a string under the task and is turned back into an
		// OperationResult here.
		return (OperationResult) DataEntitySerializer.deSerializerFromString(OpBatchExecuter.getOperationResult(task),
				OrmUtils.getDataEntityType(OperationResult.class));
	}

	private static List<String> messages(OperationResult result) {
		// Each line is "key: message"; batch-level messages have no key and print null.
		return result.getAllErrorOrValidateInfo().stream().map(info -> info.getPkValue() + ": " + info.getMessage())
				.collect(Collectors.toList());
	}

	@Test
	void listOperationOverBatchSizeRunsInProgressFormAndShowsMergedResult() {
		Map<Object, String> bills = create("OBU-A", "BBBBB");
		// The delay slows each batch, so the progress form is seen before any bill changes, and
		// the batch size of 2 comes from the option JSON.
		String started = run("delay 100", "list demo_bill " + String.join(" ", bills.values()),
				"op audit {\"batchop_batchsize\":\"2\"}");
		assertTrue(started.contains("form bos_opbatchexecute "), started);
		assertEquals("BBBBB", statuses(bills));
		String waited = run("wait");
		// For five bills, each progress line's percent must be the done count times 20, such as 40
		// at 2/5, and must rise from line to line.
		Matcher progress = Pattern.compile("progress (\\d+): 操作分批处理中，当前批为\\d张，已完成 (\\d)/5张").matcher(waited);
		int last = 0;
		while (progress.find()) {
			int percent = Integer.parseInt(progress.group(1));
			assertTrue(percent > last && percent == Integer.parseInt(progress.group(2)) * 20, waited);
			last = percent;
		}
		// At least one line in between was seen, and none of the matched lines reached 100.
		assertTrue(last > 0 && last < 100, waited);
		assertTrue(waited.contains("success: 审核成功。"), waited);
		assertEquals("CCCCC", statuses(bills));
	}

	@Test
	void batchDeleteIsConfirmedOnceAndShowsItsMergedResult() {
		Map<Object, String> bills = create("OBL", "AABAA");
		// The confirmation is asked once, before any batch runs.
		String asked = run("list demo_bill " + String.join(" ", bills.values()), "op delete {\"batchop_batchsize\":\"2\"}");
		assertTrue(asked.startsWith("list of demo_bill, selected 5\nconfirm: 确认要删除所选数据吗？"), asked);
		String waited = run("answer yes", "wait");
		// Later batches raise no further confirmation.
		assertFalse(waited.contains("confirm: "), waited);
		assertTrue(waited.contains("result 删除: success=false")
				&& waited.contains(keys(bills, 3).get(0) + ": OBL3：单据已提交或已审核，不能删除。"), waited);
		// OBL3 in status B is refused, and OBL4, which shares the batch (3,4) with it, is kept as
		// well, while the other three bills are deleted.
		assertEquals(List.of("OBL3", "OBL4"), bills.values().stream().filter(
				no -> !BusinessDataServiceHelper.query(BILL, new QFilter[] { new QFilter("billno", "=", no) }).isEmpty())
				.collect(Collectors.toList()));
	}

	@Test
	void backgroundRunIsWatchedReleasedToCancelAndAppliedOnClick() {
		Map<Object, String> bills = create("OBU-B", "BBBBBBB");
		// "wait 20" lets the run start without finishing, so the task is still running when it is
		// moved to the background and released.
		run("delay 150", "list demo_bill " + String.join(" ", bills.values()),
				"op audit {\"batchop_batchsize\":\"2\"}", "wait 20");
		assertTrue(run("press tobackground").contains("tip: 任务已后台运行，请勿关闭列表。"));
		String released = run("task release");
		assertTrue(released.startsWith("task running") && released.contains("released: false"), released);
		run("task wait");
		String clicked = run("task click");
		assertTrue(clicked.startsWith("task ended, progress 100: 操作分批处理中，当前批为1张，已完成 7/7张"), clicked);
		assertTrue(clicked.contains("result 审核: ") && clicked.contains(keys(bills, 7).get(0) + ": OBU-B7被取消操作"),
				clicked);
		// The first batch has finished before the cancel, bill 7 is cancelled, and bills 3 to 6
		// may be in either status.
		assertTrue(statuses(bills).matches("CC[BC]{4}B"), statuses(bills));
		// The click used up the background task, so a second click finds none.
		assertEquals("no background task\n", run("task click"));
	}

	@Test
	void defaultRuleFailsTheWholeBatchOfABadBill() {
		Map<Object, String> bills = create("OBD", "BBABB");
		// With batch size 2 the batches are (1,2), (3,4) and (5); bill 3 in status A fails its
		// batch, so bill 4 gets the same-batch error and bills 1, 2 and 5 succeed.
		OperationResult result = execute("obd", bills, 2, "batchop_withfailureretry", "false");
		assertEquals(keys(bills, 1, 2, 5), result.getSuccessPkIds());
		assertEquals(List.of(keys(bills, 4).get(0) + ": OBD4，同批数据错误导致失败。",
				keys(bills, 3).get(0) + ": OBD3：单据不是已提交状态，不能审核。"), messages(result));
		assertEquals(5, result.getBillCount());
		assertEquals("数据量超 2条自动分批处理，同批次内发生错误则整批失败", result.getMessage());
		assertEquals(100, OpBatchExecuter.getProgress("obd"));
		assertEquals("操作分批处理中，当前批为1张，已完成 5/5张", OpBatchExecuter.getProgressTip("obd"));
		assertEquals("CCABC", statuses(bills));
	}

	@Test
	void byIdRuleRunsDesignatedBatchesWithoutUnknownOrRepeatedIdsThenTheMissingKeys() {
		Map<Object, String> bills = create("OBI", "BBABB");
		List<Object> pks = keys(bills, 5, 3, 1);
		// The batches are [5, 3, "1", 5] and [1]: "1" is no key and the repeated 5 is dropped, so
		// the first batch is bills 5 and 3.
		String setting = "[[" + pks.get(0) + "," + pks.get(1) + ",1," + pks.get(0) + "],[" + pks.get(2) + "]]";
		OperationResult result = execute("obi", bills, 2, "batchop_splitruletype", "byid", "batchop_pkbatchsetting",
				setting);
		// Bill 3 fails batch (5,3), bill 1 succeeds alone, and bills 2 and 4, which the setting
		// left out, run last and succeed.
		assertEquals(keys(bills, 1, 2, 4), result.getSuccessPkIds());
		assertEquals(List.of(pks.get(0) + ": OBI5，同批数据错误导致失败。", pks.get(1) + ": OBI3：单据不是已提交状态，不能审核。"),
				messages(result));
		assertEquals("操作分批处理中，当前批为2张，已完成 2/2张", OpBatchExecuter.getProgressTip("obi"));
		assertEquals("CCACB", statuses(bills));
	}

	/** A custom rule that puts the first key in two batches. */
	public static class RepeatingRule extends AbstractOpBatchRule {
		@Override
		protected List<List<Object>> buildPkBatchStrategyList() {
			// pkIds is the rule's inherited map of keys; its first key is put into both batches.
			Object first = pkIds.keySet().iterator().next();
			return List.of(List.of(first), List.of(first));
		}
	}

	@Test
	void customRuleIsRefusedByItsCheckAndAnUnknownRuleClassKeepsTheDefault() {
		Map<Object, String> bills = create("OBC", "BBB");
		OpBatchExecuter refused = executer("obc1", bills, 2, "batchop_splitruletype", "custom", "batchop_pkbatchsetting",
				RepeatingRule.class.getName());
		// The rule's check refuses the repeated key, so run throws, the task is marked as an error
		// and finished, and no bill changes.
		assertThrows(KDBizException.class, refused::run);
		assertTrue(OpBatchExecuter.isError("obc1") && OpBatchExecuter.isFinished("obc1"));
		assertEquals("操作执行遇到未知错误，请联系管理员查看错误日志: 自定义分批策略异常，请检查配置。", OpBatchExecuter.getErrorMessage("obc1"));
		assertEquals("BBB", statuses(bills));
		// A rule class that cannot be found falls back to the default batches (1,2) and (3), so
		// all three bills are audited.
		OperationResult result = execute("obc2", bills, 2, "batchop_splitruletype", "custom", "batchop_pkbatchsetting",
				"no.such.Rule");
		assertEquals(new ArrayList<>(bills.keySet()), result.getSuccessPkIds());
		assertEquals("操作分批处理中，当前批为1张，已完成 3/3张", OpBatchExecuter.getProgressTip("obc2"));
		assertEquals("CCC", statuses(bills));
	}

	@Test
	void failureRetryHalvesAFailedBatchUntilOnlyTheBadBillFails() {
		Map<Object, String> bills = create("OBR", "BABBB");
		// With batch size 4, the batch (1-4) fails because of bill 2 and is halved again and again
		// on retry, until only bill 2 fails, with its own error and no same-batch errors.
		OperationResult result = execute("obr", bills, 4, "batchop_withfailureretry", "true");
		assertEquals(keys(bills, 1, 3, 4, 5), result.getSuccessPkIds());
		assertEquals(List.of(keys(bills, 2).get(0) + ": OBR2：单据不是已提交状态，不能审核。"), messages(result));
		assertEquals("CACCC", statuses(bills));
	}

	@Test
	void cancelMarksEveryRemainingBatchCancelled() {
		Map<Object, String> bills = create("OBX", "BBBBB");
		// The cancel flag is set before the run, so every bill gets its cancel message, and
		// progress still ends at 100.
		OpBatchExecuter.setCancel("obx1", true);
		OperationResult result = execute("obx1", bills, 2);
		assertEquals(bills.entrySet().stream().map(bill -> bill.getKey() + ": " + bill.getValue() + "被取消操作")
				.collect(Collectors.toList()), messages(result));
		assertEquals(100, OpBatchExecuter.getProgress("obx1"));
		OpBatchExecuter.setCancel("obx2", true);
		// Fast cancel gives one keyless message per batch, 3 batches for 5 bills at size 2, and
		// changes no bill.
		result = execute("obx2", bills, 2, "batchop_fastcancel", "true");
		assertEquals(List.of("null: 第1批取消操作。", "null: 第2批取消操作。", "null: 第3批取消操作。"), messages(result));
		assertEquals("BBBBB", statuses(bills));
	}

	@Test
	void runWithoutSelectedRowsEndsInTheErrorState() {
		OpBatchExecuter executer = executer("obe", create("OBE", "BB"), 2);
		// Without selected rows run throws, and the task ends as an error that is finished but not
		// completed and has no result stored.
		executer.setListSelectedRows(null);
		assertThrows(NullPointerException.class, executer::run);
		assertTrue(OpBatchExecuter.isError("obe") && OpBatchExecuter.isFinished("obe")
				&& !OpBatchExecuter.isCompleted("obe"));
		assertNull(OpBatchExecuter.getOperationResult("obe"));
		assertTrue(OpBatchExecuter.getErrorMessage("obe").startsWith("操作执行遇到未知错误，请联系管理员查看错误日志: "));
	}

	@Test
	void mergeDropsRepeatedKeysShortensAndCapsErrorsOnceTheyOutnumberTheBatchSize() {
		// keys not stored: the service does nothing, and each key gets the executer's error
		Map<Object, String> unknown = new LinkedHashMap<>();
		// 1000 keys with 120-X numbers; with a batch size of 500, the errors soon outnumber the
		// batch size.
		for (long pk = 1; pk <= 1000; pk++) {
			unknown.put(9_000_000_000L + pk, "X".repeat(120) + pk);
		}
		OperationResult earlier = new OperationResult();
		earlier.addErrorInfo(new OperateErrorInfo("", ErrorLevel.Error, 9_000_000_001L));
		earlier.getAllErrorInfo().get(0).setMessage("earlier");
		// A result already stored under the task is merged first, so its message for key
		// 9_000_000_001 is kept and the executer's own error for that key is dropped.
		OpBatchExecuter.setOperationResult("obm", earlier);
		List<OperateErrorInfo> errors = execute("obm", unknown, 500).getAllErrorInfo();
		assertEquals(1000, errors.size());
		assertEquals("earlier", errors.get(0).getMessage());
		assertEquals(1, errors.stream().filter(e -> Long.valueOf(9_000_000_001L).equals(e.getPkValue())).count());
		// Key 2's error keeps all 120 Xs and its number, followed by the same-batch suffix.
		assertEquals("X".repeat(120) + "2，同批数据错误导致失败。", errors.get(1).getMessage());
		// Later errors are cut to 97 characters plus "...".
		assertEquals("X".repeat(97) + "...", errors.get(998).getMessage());
		// The errors come to 1000 (the earlier one plus 999 new ones); the list keeps 999 of them
		// and ends with this info tip, for 1000 entries.
		OperateErrorInfo tip = errors.get(999);
		assertEquals(ErrorLevel.Info, tip.getLevel());
		assertEquals("bos_opbatchexecuter_delDupErrInfos", tip.getErrorCode());
		assertEquals("提示信息过多，仅保留前999条。", tip.getMessage());
	}
}
