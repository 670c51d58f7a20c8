/*
 * Drives the example's command interpreter through Main.run with lines such as "list", "open",
 * "op" and "answer", and checks both the printed output and the stored data. The operations
 * covered are delete, delete-and-new, the recycle-bin view and the attachment view. Main.setup()
 * runs before each test, and the customer soft-delete parameter is switched back off after each
 * one, so a setting from one test does not reach the next. Bills are first stored through the API
 * command, and stored rows are found by one field with the business data service.
 */
package kd.bos.entity.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Main;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;

/** Delete, ViewTrash and AttachmentView, driven through the example the way a user does. */
class DeleteTest {

	@BeforeEach
	void setUp() {
		Main.setup();
	}

	@AfterEach
	void resetSettings() {
		// Undoes the softdelete setting that softDeleteOffRemovesCustomerOnDisablesIt switches on;
		// it also runs when that test fails.
		ParameterReader.setBillParameter("bd_customer", "softdelete", false);
	}

	/** Runs the command lines and returns what they printed. */
	private static String run(String... lines) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush and UTF-8 on both ends make the captured bytes decode exactly as printed; CRLF
		// is then folded, so expected strings can use \n on any platform.
		PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
		for (String line : lines) {
			Main.run(line, out);
		}
		return bytes.toString(StandardCharsets.UTF_8).replace("\r\n", "\n");
	}

	/** The same, with the stored keys written ID. */
	private static String runIds(String... lines) {
		// Only runs of 10 or more digits are replaced, so short numbers such as the unsaved id 0
		// or user 9 stay as printed.
		return run(lines).replaceAll("\\d{10,}", "ID");
	}

	private static void create(String datas) {
		// Stops the test at once if the API does not report success, before any operation runs on
		// missing bills.
		assertTrue(run("api createAndSave demo_bill " + datas).startsWith("success=true"));
	}

	/** Gives the bill a file and returns the key of its bos_attachment record. */
	private static Long attach(String billNo, String where, String name) {
		// Drops the first 11 characters of the trimmed output and parses the rest as the key;
		// output worded any other way would make Long.valueOf throw.
		return Long.valueOf(run("attach demo_bill " + billNo + " " + where + " " + name).trim().substring(11));
	}

	private static DynamicObject stored(String entity, String field, String value) {
		// Gives the first matching row or null, so a null result shows that the row is no longer
		// stored.
		return BusinessDataServiceHelper.query(entity, new QFilter[] { new QFilter(field, "=", value) }).stream()
				.findFirst().orElse(null);
	}

	@Test
	void listDeleteAfterConfirmRemovesBillsAndClearsSelection() {
		create("[{\"billno\":\"DT-L1\"},{\"billno\":\"DT-L2\"}]");
		// Delete on a list first asks for confirmation, and the bills are still stored until
		// "answer yes" follows.
		assertTrue(run("list demo_bill DT-L1 DT-L2", "op delete").contains("confirm: 确认要删除所选数据吗？\n"));
		assertNotNull(stored("demo_bill", "billno", "DT-L1"));
		assertEquals("success: 删除成功。\n", run("answer yes"));
		assertNull(stored("demo_bill", "billno", "DT-L1"));
		assertNull(stored("demo_bill", "billno", "DT-L2"));
	}

	@Test
	void listDeleteKeepsRefusedBillAndRemovesAttachmentsOfDeletedOnly() {
		// DT-R2 is stored in status C, which delete refuses, while DT-R1 stays deletable.
		create("[{\"billno\":\"DT-R1\"},{\"billno\":\"DT-R2\",\"billstatus\":\"C\"}]");
		Long[] gone = { attach("DT-R1", "panel", "r1.pdf"), attach("DT-R1", "attachmentfield", "r1.png") };
		Long[] kept = { attach("DT-R2", "panel", "r2.pdf"), attach("DT-R2", "attachmentfield", "r2.png") };
		run("list demo_bill DT-R1 DT-R2", "op delete");
		// Only the refused bill is listed in the result, with its key printed as ID.
		assertEquals("result 删除: success=false\n  ID: DT-R2：单据已提交或已审核，不能删除。\n", runIds("answer yes"));
		assertNull(stored("demo_bill", "billno", "DT-R1"));
		assertEquals("C", stored("demo_bill", "billno", "DT-R2").getString("billstatus"));
		// Both the panel file and the attachment-field file of the deleted bill are gone, while
		// both of the refused bill's files stay.
		for (Long id : gone) {
			assertNull(BusinessDataServiceHelper.loadSingle(id, "bos_attachment"));
		}
		for (Long id : kept) {
			assertNotNull(BusinessDataServiceHelper.loadSingle(id, "bos_attachment"));
		}
	}

	@Test
	void billFormDeleteMovesToNextClosesOnLastRecordOrOpensNewBill() {
		create("[{\"billno\":\"DT-F1\"},{\"billno\":\"DT-F2\"},{\"billno\":\"DT-F3\"}]");
		run("open demo_bill DT-F1 DT-F2", "op delete");
		// With two bills opened, deleting the first moves the form on to DT-F2.
		assertEquals("success: 删除成功。\nmoved to ID\n{id=ID, billno=DT-F2, billstatus=A, attachmentfield=[], entryentity=[]}\n",
				runIds("answer yes"));
		run("op delete");
		// Deleting the last opened record closes the form, which then shows only empty data.
		assertEquals("success: 删除成功。\nclosed\n{id=ID, attachmentfield=[], entryentity=[]}\n", runIds("answer yes"));
		run("open demo_bill DT-F3", "op deletenew");
		// run rather than runIds, because the new bill's id 0 is printed as it is.
		assertEquals("success: 删除并新增成功。\nnew bill\n{id=0, billstatus=A, attachmentfield=[], entryentity=[]}\n", run("answer yes"));
		assertNull(stored("demo_bill", "billno", "DT-F1"));
		assertNull(stored("demo_bill", "billno", "DT-F2"));
		assertNull(stored("demo_bill", "billno", "DT-F3"));
	}

	@Test
	void softDeleteOffRemovesCustomerOnDisablesIt() {
		run("list bd_customer C002", "op delete");
		assertEquals("success: 删除成功。\n", run("answer yes"));
		assertNull(stored("bd_customer", "number", "C002"));
		// With softdelete on, the same delete keeps C003 and sets its enable field to "0", with a
		// different success message.
		run("param bd_customer softdelete true", "list bd_customer C003", "op delete");
		assertEquals("success: 操作成功。\n", run("answer yes"));
		assertEquals("0", stored("bd_customer", "number", "C003").getString("enable"));
	}

	@Test
	void viewTrashOpensRecycleBinOfTheBillTypeForTheCurrentUser() {
		// User 9 becomes current, and the recycle-bin list is filtered on both the bill type and
		// creator 9.
		assertEquals("list of demo_bill, selected 0\n"
				+ "form bos_list 演示单据回收站列表 of bos_trashdata where [(entityid = demo_bill) AND (creator = 9)] {}\n"
				+ "result: success=true\n", run("user 9", "list demo_bill", "op viewtrash"));
	}

	@Test
	void attachmentViewOpensTheServersAddressOrShowsItsErrorForAFileItLacks() {
		create("[{\"billno\":\"DT-A1\"}]");
		Long id = attach("DT-A1", "panel", "a1.pdf");
		// The printed address is the kd.bos.attachment.url system property followed by the
		// download path of the stored file name.
		assertTrue(run("list bos_attachment " + id, "op attachmentview").startsWith("list of bos_attachment, selected 1\nurl: "
				+ System.getProperty("kd.bos.attachment.url") + "/download.do?path=a1.pdf\n"));
		// The record is stored directly, with a file name that was never attached, so the server
		// has no file for it and the view shows a tip naming it.
		DynamicObject lost = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_attachment"));
		lost.set("id", DBServiceHelper.genGlobalLongId());
		lost.set("ffileid", "lost.pdf");
		lost.set("fbilltype", "demo_bill");
		BusinessDataServiceHelper.store(lost);
		assertTrue(run("list bos_attachment " + lost.getPkValue(), "op attachmentview")
				.startsWith("list of bos_attachment, selected 1\ntip: 附件服务器上没有文件：lost.pdf\n{"));
	}

	@Test
	void attachmentViewWithoutSelectionAsksForARow() {
		// With no row selected, the operation only asks for a selection and gives no result.
		assertEquals("list of bos_attachment, selected 0\ntip: 请选择要执行的数据。\nresult: none\n",
				run("list bos_attachment", "op attachmentview"));
	}
}
