/*
 * Runs submit, audit, their combined variants, donothing and trash on demo_bill, both on a bill
 * form and on a list, through the example's command lines. Each test checks the printed output and
 * the stored billstatus, which moves from A to B on submit and from B to C on audit. Bill
 * parameters and user options that a test changes are switched back off in finally blocks, because
 * no teardown here resets them. Stored keys in the output are replaced by ID, so expectations can
 * be fixed strings.
 */
package kd.bos.entity.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Main;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The entity operations on a bill form and a list, driven through the example the way a user does. */
class EntityOperationsTest {

	private static final String BILL = "demo_bill";

	@BeforeEach
	void setUp() {
		Main.setup();
	}

	/** Runs the command lines and returns what they printed, with the stored keys written ID. */
	private static String run(String... lines) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
		for (String line : lines) {
			Main.run(line, out);
		}
		// Runs of 10 or more digits become ID, so the generated keys of stored bills compare
		// equal.
		return bytes.toString(StandardCharsets.UTF_8).replace("\r\n", "\n").replaceAll("\\d{10,}", "ID");
	}

	private static void create(String... billNos) {
		// Builds the JSON array of the bills: ("A", "B") gives [{"billno":"A"},{"billno":"B"}].
		String datas = Arrays.stream(billNos).map(no -> "{\"billno\":\"" + no + "\"}")
				.collect(Collectors.joining(",", "[", "]"));
		assertTrue(run("api createAndSave " + BILL + " " + datas).startsWith("success=true"));
	}

	/** The stored status of the bill, or null when no such bill is stored. */
	private static String status(String billNo) {
		List<DynamicObject> bills = BusinessDataServiceHelper.query(BILL,
				new QFilter[] { new QFilter("billno", "=", billNo) });
		// Null lets tests assert that a bill was never stored.
		return bills.isEmpty() ? null : bills.get(0).getString("billstatus");
	}

	private static String bill(String billNo, String status) {
		// The line the example prints for a bill with no attachments and no entry rows.
		return "{id=ID, billno=" + billNo + ", billstatus=" + status + ", attachmentfield=[], entryentity=[]}\n";
	}

	@Test
	void submitThenAuditOnBillFormShowTheStatusOnTheForm() {
		create("EO-F1");
		// Each operation prints its success message, the bill with its new status, and the result,
		// so the form shows A, then B, then C.
		assertEquals(bill("EO-F1", "A") + "success: 提交成功。\n" + bill("EO-F1", "B") + "result: success=true\n"
				+ "success: 审核成功。\n" + bill("EO-F1", "C") + "result: success=true\n",
				run("open demo_bill EO-F1", "op submit", "op audit"));
		assertEquals("C", status("EO-F1"));
		// the bill page keeps its edit lock after the audit
		assertEquals("held by another\n", run("lock demo_bill " + BusinessDataServiceHelper
				.query(BILL, new QFilter[] { new QFilter("billno", "=", "EO-F1") }).get(0).getPkValue()));
	}

	@Test
	void submitOnBillFormAuditsOrOpensANewBillAfterwards() {
		create("EO-G1", "EO-G2", "EO-G3");
		// The bill parameter makes submit also run audit; it is reset in finally so a failed
		// assertion does not leave it on for other tests.
		ParameterReader.setBillParameter(BILL, "submitandaudit", true);
		try {
			assertTrue(run("open demo_bill EO-G1", "op submit").contains("success: 审核成功。\n" + bill("EO-G1", "C")));
		} finally {
			ParameterReader.setBillParameter(BILL, "submitandaudit", false);
		}
		// The user option for user 1 makes submit open a new bill afterwards, as the submitandnew
		// operation does below without any option.
		ParameterHelper.setUserOption(1L, BILL, "submitandnew", true);
		try {
			assertTrue(run("open demo_bill EO-G2", "op submit").contains("success: 提交成功。\nnew bill\n"));
		} finally {
			ParameterHelper.setUserOption(1L, BILL, "submitandnew", false);
		}
		assertTrue(run("open demo_bill EO-G3", "op submitandnew").contains("success: 提交成功。\nnew bill\n"));
		// Only EO-G1 went through the audit, so only it reaches C.
		assertEquals("C", status("EO-G1"));
		assertEquals("B", status("EO-G2"));
		assertEquals("B", status("EO-G3"));
	}

	@Test
	void submitThenAuditOnListChangeBothStoredBills() {
		create("EO-L1", "EO-L2");
		assertEquals("list of demo_bill, selected 2\n"
				+ "success: 提交成功。\n" + bill("EO-L1", "B") + bill("EO-L2", "B") + "result: success=true\n"
				+ "success: 审核成功。\n" + bill("EO-L1", "C") + bill("EO-L2", "C") + "result: success=true\n",
				run("list demo_bill EO-L1 EO-L2", "op submit", "op audit"));
		assertEquals("C", status("EO-L1"));
		assertEquals("C", status("EO-L2"));
	}

	@Test
	void billParameterSubmitAndAuditAuditsAfterSubmitOnList() {
		create("EO-P1", "EO-P2");
		ParameterReader.setBillParameter(BILL, "submitandaudit", true);
		try {
			// With the parameter on, a list submit prints only the audit's success message, and
			// both bills end in C.
			assertEquals("list of demo_bill, selected 2\nsuccess: 审核成功。\n" + bill("EO-P1", "C") + bill("EO-P2", "C")
					+ "result: success=true\n", run("list demo_bill EO-P1 EO-P2", "op submit"));
		} finally {
			ParameterReader.setBillParameter(BILL, "submitandaudit", false);
		}
		assertEquals("C", status("EO-P1"));
		assertEquals("C", status("EO-P2"));
	}

	@Test
	void submitAndNewOnListIsRefused() {
		create("EO-N2");
		// submitandnew is refused on a list, and the bill keeps status A.
		assertEquals("list of demo_bill, selected 1\ntip: 本操作不能在列表上执行！\n" + bill("EO-N2", "A")
				+ "result: success=false\n", run("list demo_bill EO-N2", "op submitandnew"));
		assertEquals("A", status("EO-N2"));
	}

	@Test
	void unsavedBillIsRefusedBySubmitAndSavedFirstBySaveSubmit() {
		// The bill gets a number but is never saved, so submit is refused with key 0 and nothing
		// is stored.
		run("open demo_bill new", "set billno EO-U1");
		String refused = run("op submit");
		assertTrue(refused.startsWith("result 提交: success=false\n  0: 请先保存单据。\n{id=0, billno=EO-U1, billstatus=A,"),
				refused);
		assertTrue(refused.endsWith("result: success=false\n"), refused);
		assertNull(status("EO-U1"));
		// savesubmit saves the same form first and then submits it, so the bill is stored in
		// status B.
		assertTrue(run("op savesubmit").startsWith("success: 保存并提交成功。\n"));
		assertEquals("B", status("EO-U1"));
	}

	@Test
	void auditOfBillNotSubmittedShowsTheServicesError() {
		create("EO-S1");
		// Audit of a bill in status A fails in the service, whose error names the key and bill
		// number; the form keeps A.
		assertEquals(bill("EO-S1", "A") + "result 审核: success=false\n  ID: EO-S1：单据不是已提交状态，不能审核。\n"
				+ bill("EO-S1", "A") + "result: success=false\n", run("open demo_bill EO-S1", "op audit"));
		assertEquals("A", status("EO-S1"));
	}

	@Test
	void listOperationWithNoRowSelectedAsksForASelection() {
		// The key is passed as the assertion message, so a failure shows which of the three
		// operations broke.
		for (String key : new String[] { "submit", "audit", "donothing" }) {
			assertEquals("list of demo_bill, selected 0\ntip: 请选择要执行的数据。\nresult: success=false\n",
					run("list demo_bill", "op " + key), key);
		}
	}

	@Test
	void donothingChangesNothingAndShowsItsMessage() {
		create("EO-D1");
		// donothing reports success but leaves the bill in status A.
		assertEquals(bill("EO-D1", "A") + "success: 空操作已执行。\n" + bill("EO-D1", "A") + "result: success=true\n",
				run("open demo_bill EO-D1", "op donothing"));
		assertEquals("A", status("EO-D1"));
	}

	@Test
	void trashCanNotBeInvokedFromTheUi() {
		create("EO-T1");
		// The same refusal appears both as a tip and in the result, and the bill is not changed.
		assertEquals(bill("EO-T1", "A") + "tip: can't be invoke by UI\n" + bill("EO-T1", "A")
				+ "result: success=false, can't be invoke by UI\n", run("open demo_bill EO-T1", "op trash"));
		assertEquals("A", status("EO-T1"));
	}

	@Test
	void changedStoredBillRefusesSubmitAndAnsweringYesReloadsIt() {
		create("EO-V1");
		// While the form still holds the bill in status A, the API changes the stored bill to B,
		// finding it by billno through KeyFields.
		run("open demo_bill EO-V1",
				"api modifyAndSave demo_bill [{\"billno\":\"EO-V1\",\"billstatus\":\"B\"}] {\"KeyFields\":\"billno\"}");
		String refused = "form bos_savefailedfeedback {detail=当前页面有数据更新，请点击下方按钮加载最新数据, title=提交失败}\n"
				+ bill("EO-V1", "A") + "result: success=false\n";
		// Submit is refused through the feedback form, because the form's data is older than the
		// stored bill.
		assertEquals(refused, run("op submit"));
		// Answering no leaves the form as it was, so the next submit is refused again.
		assertEquals(bill("EO-V1", "A"), run("answer no"));
		assertEquals(refused, run("op submit"));
		// Answering yes reloads the stored bill in status B, after which audit moves it on to C.
		assertEquals("refreshed\n" + bill("EO-V1", "B"), run("answer yes"));
		assertEquals("B", status("EO-V1"));
		assertEquals("success: 审核成功。\n" + bill("EO-V1", "C") + "result: success=true\n", run("op audit"));
	}
}
