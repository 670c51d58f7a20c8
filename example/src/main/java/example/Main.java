/*
 * Runs a line-based command shell over the platform's page, model and service classes, printing
 * each answer to standard output. setup must run first: it makes user 1 current, registers the
 * demo metadata, rules and base-data records, and starts the attachment server. run splits each
 * line with words and dispatches on the first word; each handler returns text or lines to print.
 * The static view is the shared state: open, list and set replace it, and op, answer, press, wait
 * and task act on it or on the child form it has open.
 */
package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.ConditionVariableContext;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterRow;
import kd.bos.entity.filter.constants.ItemClassEqualsAnalysis;
import kd.bos.entity.filter.constants.ItemClassNotEqualsAnalysis;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.GetSysTimeZoneId;
import kd.bos.entity.function.GetUserTimeZoneId;
import kd.bos.entity.function.NumericalCapitalization;
import kd.bos.entity.operate.AttachmentView;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.SubmitAndNew;
import kd.bos.entity.operate.Trash;
import kd.bos.entity.operate.ViewTrash;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.operate.webapi.ApiCreateOption;
import kd.bos.entity.operate.webapi.ApiCreateSaveOption;
import kd.bos.entity.operate.webapi.ApiModifyOption;
import kd.bos.entity.operate.webapi.ApiModifySaveOption;
import kd.bos.entity.operate.webapi.ApiOperationServiceImpl;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongPKFieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.property.org.OrgRelationItem;
import kd.bos.entity.property.org.OrgRelationItemOrg;
import kd.bos.entity.rule.CallFieldChangeAction;
import kd.bos.entity.rule.UpdateOrgDelegateAction;
import kd.bos.fileservice.AttachmentServer;
import kd.bos.form.AbstractFormView;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.operate.NavigationCache;
import kd.bos.list.ListShowParameter;
import kd.bos.mservice.svc.attach.AttachmentServiceImpl;
import kd.bos.mservice.svc.attach.IAttachmentFieldModelProxy;
import kd.bos.mservice.svc.attach.IAttachmentModelProxy;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.service.InteTimeZone;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * The start: does the platform's part for this module. It sets the host stand-in up, then reads one
 * command a line from standard input and prints what the module's classes answer.
 */
public class Main {

	/**
	 * Entity number of the bill type built in registerDemo; set falls back to a new bill of this
	 * type, and filter always analyses this type.
	 */
	static final String DEMO_BILL = "demo_bill";

	/** The page the commands work on: the open bill or list. */
	static IFormView view;

	/** The formula engine's registry of user-defined functions. */
	static final List<BOSUDFunction> FUNCTIONS = List.of(new NumericalCapitalization(), new GetSysTimeZoneId(),
			new GetUserTimeZoneId());

	public static void main(String[] args) throws Exception {
		setup();
		PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		// Reads until end of input; blank lines are skipped and the rest are trimmed before
		// dispatch.
		for (String line; (line = in.readLine()) != null;) {
			if (!line.isBlank()) {
				run(line.trim(), out);
			}
		}
		System.exit(0); // the attachment server's thread ends with the program
	}

	/** Registers the demo data in the stand-in; tests call it too. */
	public static void setup() {
		// User id 1 is the first bos_user record that registerDemo stores.
		RequestContext.get().setCurrUserId(1L);
		registerDemo();
		// The address returned by AttachmentServer.start() is published as a system property, so
		// the server starts after the attachment services are registered.
		System.setProperty("kd.bos.attachment.url", AttachmentServer.start());
	}

	public static void run(String line, PrintStream out) {
		String[] words = words(line);
		// Everything after the command word; for a one-word line this is empty, so handlers that
		// read args[0] throw ArrayIndexOutOfBoundsException, which the catch below prints.
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		try {
			switch (words[0]) {
			case "user":
				user(args);
				break;
			case "func":
				out.println(func(args));
				break;
			case "api":
				out.println(api(args));
				break;
			case "show":
				stored(args[0]).forEach(bill -> out.println(describe(bill)));
				break;
			case "lock":
				out.println(lock(args));
				break;
			case "set":
				out.println(set(args));
				break;
			case "filter":
				filter(args).forEach(out::println);
				break;
			case "open":
				// A second word of "new" builds an empty bill; otherwise every word after the
				// entity is a bill number. For example, "open demo_bill B1 B2" shows B1 and puts
				// both keys in navigation. A bare "open demo_bill" fails on args[1].
				view = "new".equals(args[1]) ? newBill(args[0]) : openBill(args[0], Arrays.copyOfRange(args, 1, args.length));
				// When no bill number matches, view becomes null and only the miss is printed.
				out.println(view == null ? "no " + args[0] + " " + args[1] : describe(view.getModel().getDataEntity()));
				break;
			case "list":
				view = openList(args[0], Arrays.copyOfRange(args, 1, args.length));
				out.println("list of " + args[0] + ", selected " + ((ListView) view).getSelectedRows().size());
				break;
			case "op":
				// Without an option word the operation gets an empty option.
				op(args[0], args.length > 1 ? args[1] : "{}").forEach(out::println);
				break;
			case "answer":
				// Any word other than "yes", in any case, answers no.
				answer("yes".equalsIgnoreCase(args[0])).forEach(out::println);
				break;
			case "param":
				// The value word becomes Boolean, Integer, Double or String by literalOrBoolean,
				// so "true", "3" and "abc" reach the parameter store as different types.
				ParameterReader.setBillParameter(args[0], args[1], literalOrBoolean(args[2]));
				break;
			case "wait":
				// The default of 100 waits until the bar stops running or reaches full progress.
				waitForProgress(args.length > 0 ? Integer.parseInt(args[0]) : 100).forEach(out::println);
				break;
			case "press":
				// The button is looked up only on the child form the current page has open, not on
				// the page itself.
				AbstractFormView form = ((AbstractFormView) view).getOpenChild();
				Control button = form == null ? null : form.getControl(args[0]);
				if (button != null) {
					button.click();
				}
				out.println(button == null ? "no button " + args[0] + " on an open form" : String.join("\n", shown()));
				break;
			case "task":
				task(args[0]).forEach(out::println);
				break;
			case "delay":
				System.setProperty("kd.bos.operation.millis", args[0]);
				break;
			case "attach":
				out.println(attach(args));
				break;
			case "option":
				ParameterHelper.setUserOption(RequestContext.get().getCurrUserId(), args[0], args[1],
						literalOrBoolean(args[2]));
				break;
			default:
				out.println("unknown command: " + words[0]);
			}
		} catch (RuntimeException | IOException e) {
			// A failing command prints its exception's simple class name and message, and the loop
			// goes on. Errors and other checked exceptions are not caught here.
			out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	/** The words of a command: JSON in brackets or braces is one word, spaces and all. */
	static String[] words(String line) {
		// The line is split by hand because JSON arguments contain spaces. depth counts open
		// brackets and braces, and quoted tracks whether the scan is inside a double-quoted
		// string.
		List<String> words = new ArrayList<>();
		StringBuilder word = new StringBuilder();
		int depth = 0;
		boolean quoted = false;
		for (char c : line.toCharArray()) {
			// A quote toggles the quoted state but is still appended to the word, so quotes inside
			// JSON survive.
			if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && (c == '[' || c == '{')) {
				depth++;
			} else if (!quoted && (c == ']' || c == '}')) {
				depth--;
			}
			// Whitespace splits only at depth 0 outside quotes. For example, api create demo_bill
			// [{"billno": "B 1"}] gives four words, the last being the whole JSON array.
			if (Character.isWhitespace(c) && depth == 0 && !quoted) {
				words.add(word.toString());
				word.setLength(0);
			} else {
				word.append(c);
			}
		}
		// The last word has no trailing space, so it is added after the loop.
		words.add(word.toString());
		// Repeated spaces leave empty words, which are dropped. A word that both starts and ends
		// with a quote loses that one pair: "a b" becomes a b. A lone quote, of length 1, is kept.
		return words.stream().filter(w -> !w.isEmpty()).map(w -> w.length() > 1 && w.startsWith("\"") && w.endsWith("\"") ? w.substring(1,
				w.length() - 1) : w).toArray(String[]::new);
	}

	/** user ID [ZONE] */
	static void user(String[] args) {
		// A non-numeric id throws NumberFormatException, which run prints.
		long userId = Long.parseLong(args[0]);
		RequestContext.get().setCurrUserId(userId);
		// The time zone is only changed when a second word is given; otherwise the user keeps the
		// zone set before.
		if (args.length > 1) {
			InteTimeZone.setUserTimeZone(userId, args[1]);
		}
	}

	/** api OP ENTITY DATAS_JSON [OPTION_JSON]: the web API's save-type operations. */
	@SuppressWarnings("unchecked")
	static String api(String[] args) {
		// The data word must be a JSON array of objects, one map per record. The option word is
		// parsed into the option class of the chosen operation, and an empty object is used when
		// it is absent.
		List<Map<String, Object>> datas = JSON.parseObject(args[2], new TypeReference<List<Map<String, Object>>>() {
		});
		String option = args.length > 3 ? args[3] : "{}";
		ApiOperationServiceImpl service = new ApiOperationServiceImpl();
		ApiResult result;
		switch (args[0]) {
		case "create":
			result = service.create(args[1], datas, JSON.parseObject(option, ApiCreateOption.class));
			break;
		case "createAndSave":
			result = service.createAndSave(args[1], datas, JSON.parseObject(option, ApiCreateSaveOption.class));
			break;
		case "modify":
			result = service.modify(args[1], datas, JSON.parseObject(option, ApiModifyOption.class));
			break;
		case "modifyAndSave":
			result = service.modifyAndSave(args[1], datas, JSON.parseObject(option, ApiModifySaveOption.class));
			break;
		default:
			throw new IllegalArgumentException("no web API operation " + args[0]);
		}
		// The result's four header values are always printed, even when the operation failed.
		StringBuilder text = new StringBuilder(String.format("success=%s message=%s errorCode=%s httpStatus=%s",
				result.getSuccess(), result.getMessage(), result.getErrorCode(), result.getHttpStatus()));
		// Per-record data is printed only when the result carries a list of maps.
		if (result.getData() instanceof List) {
			for (Object entry : (List<?>) result.getData()) {
				// A TreeMap copy sorts each record's keys, so the printed order does not depend on
				// the service's map. A bill object in it is replaced by its describe line.
				Map<String, Object> item = new TreeMap<>(((Map<String, Object>) entry));
				item.computeIfPresent("bill", (key, bill) -> describe((DynamicObject) bill));
				text.append("\n  ").append(item);
			}
		}
		return text.toString();
	}

	/** lock ENTITY ID: the current user takes the edit lock of a stored bill, as a bill page does. */
	static String lock(String[] args) {
		// One lock request for the "modify" operation, in the same shape a bill page sends. The
		// group id comes from the entity and the operation key.
		Map<String, Object> request = new HashMap<>();
		request.put("dataObjId", args[1]);
		request.put("groupId", MutexHelper.getMutexGroupId(args[0], "modify"));
		request.put("entityKey", args[0]);
		request.put("operationKey", "modify");
		// batchrequire answers per data id, so the bill id string is the key for reading this
		// request's outcome.
		return DataMutex.create().batchrequire(List.of(request)).get(args[1]) ? "locked" : "held by another";
	}

	/** set FIELD VALUE [ROW]: sets a field of the open demo bill through its model, so the form's rules run. */
	static String set(String[] args) {
		// Without an open bill page (none yet, or a list), a new demo bill replaces the view, so
		// the first set starts from an empty demo bill.
		if (!(view instanceof BillView)) {
			view = newBill(DEMO_BILL);
		}
		IDataModel model = view.getModel();
		IDataEntityProperty property = model.getProperty(args[0]);
		if (property == null) {
			return "no field " + args[0] + " on " + model.getDataEntityType().getName();
		}
		// Giving only the field name passes null as the value.
		Object value = args.length > 1 ? args[1] : null;
		// For a base-data field the word is read as that record's number and turned into its key.
		// For example, "set org 200" finds bos_org number 200 and sets key 200.
		if (property instanceof BasedataProp && value != null) {
			List<Object> pks = QueryServiceHelper.queryPrimaryKeys(((BasedataProp) property).getBaseEntityId(),
					new QFilter[] { new QFilter("number", "=", value) }, null, 1);
			if (pks.isEmpty()) {
				return "no " + ((BasedataProp) property).getBaseEntityId() + " numbered " + value;
			}
			value = pks.get(0);
		}
		// The optional third word is the entry row index; -1 is passed when it is absent.
		model.setValue(args[0], value, args.length > 2 ? Integer.parseInt(args[2]) : -1);
		return describe(model.getDataEntity());
	}

	/** open ENTITY BILLNO [BILLNO...]: a bill page showing the first bill; it can move through the others. */
	static BillView openBill(String entityNumber, String[] billNos) {
		// Numbers that match nothing add no keys, so the page opens on the first number that does.
		List<Object> pks = find(entityNumber, billNos);
		if (pks.isEmpty()) {
			return null;
		}
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(entityNumber);
		parameter.setPkId(pks.get(0));
		// Both the form and bill status are set to edit, as for an existing bill rather than a new
		// one.
		parameter.setStatus(OperationStatus.EDIT);
		parameter.setBillStatus(BillOperationStatus.EDIT);
		BillView bill = new BillView();
		bill.initialize(parameter);
		((IBillModel) bill.getModel()).load(pks.get(0), null);
		// Keys are added in the order found, which follows the order of the bill numbers given.
		pks.forEach(pk -> NavigationCache.addPKValue(bill, pk));
		return bill;
	}

	/** list ENTITY [BILLNO...]: the entity's list page with those bills selected. */
	static ListView openList(String entityNumber, String[] billNos) {
		ListShowParameter parameter = new ListShowParameter();
		// Every list uses the shared bos_list form registered in registerDemo; the entity to list
		// is passed as the bill form id.
		parameter.setFormId("bos_list");
		parameter.setBillFormId(entityNumber);
		parameter.setCaption(entityNumber + " list");
		ListView list = new ListView();
		list.initialize(parameter);
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		for (String billNo : billNos) {
			// Each number is looked up on its own. It may match several records, each of which
			// becomes a selected row carrying that number. For example, "list demo_bill B1 B9"
			// with only B1 stored selects one row.
			for (Object pk : find(entityNumber, new String[] { billNo })) {
				ListSelectedRow row = new ListSelectedRow(pk);
				row.setBillNo(billNo);
				rows.add(row);
			}
		}
		list.select(rows);
		return list;
	}

	/** The keys of stored data by bill number (or number, for base data; or key, for other data), in the order given. */
	static List<Object> find(String entityNumber, String[] numbers) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		// Base data is matched by number, bills by their bill-number field ("billno" for the demo
		// bill), and anything else by its key field, e.g. "id" for bos_attachment.
		String field = type instanceof BasedataEntityType ? "number"
				: type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : type.getPrimaryKey().getName();
		List<Object> pks = new ArrayList<>();
		for (String number : numbers) {
			// No row limit, so every record with the number is returned, in the store's order
			// within each number.
			pks.addAll(QueryServiceHelper.queryPrimaryKeys(entityNumber,
					new QFilter[] { new QFilter(field, "=", number) }, null, Integer.MAX_VALUE));
		}
		return pks;
	}

	/** attach ENTITY BILLNO panel|FIELD NAME: a file in the bill's attachment panel, or in its attachment field. */
	static String attach(String[] args) throws IOException {
		// Word 3 is "panel" or an attachment field name. Word 4 is the file name, used as the file
		// id and as a local path.
		List<Object> pks = find(args[0], new String[] { args[1] });
		if (pks.isEmpty()) {
			return "no " + args[0] + " " + args[1];
		}
		// A new attachment record with a fresh global id.
		DynamicObject file = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_attachment"));
		file.set("id", DBServiceHelper.genGlobalLongId());
		file.set("ffileid", args[3]);
		file.set("fbilltype", args[0]);
		if ("panel".equals(args[2])) {
			// A panel file is linked by putting the bill's key in finterid; a field file is linked
			// the other way, from a new row of the bill's field to the file's key.
			file.set("finterid", pks.get(0));
		} else {
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(pks.get(0), args[0]);
			bill.getDynamicObjectCollection(args[2]).addNew().set("fbasedataid_id", file.getPkValue());
			// The bill is stored with the reference before the attachment record itself is stored
			// below.
			BusinessDataServiceHelper.store(bill);
		}
		BusinessDataServiceHelper.store(file);
		Path content = Path.of(args[3]);
		// The file's bytes are read from the local path if it exists, otherwise an empty file is
		// uploaded under the same name. A read failure throws IOException, which run prints.
		AttachmentServer.upload(args[3], Files.exists(content) ? Files.readAllBytes(content) : new byte[0]);
		return "attachment " + file.getPkValue();
	}

	/** op KEY [OPTION_JSON]: the user clicks the operation on the open page; prints what the pages showed. */
	static List<String> op(String key, String optionJson) {
		OperateOption option = OperateOption.create();
		// Each top-level JSON value is turned into text, so {"a":1} sets option variable a to "1".
		JSON.parseObject(optionJson).forEach((name, value) -> option.setVariableValue(name, String.valueOf(value)));
		OperationResult result = view.invokeOperation(key, option);
		// The page's messages come first, then the result line; an operation that gives no result
		// prints "result: none".
		List<String> lines = shown();
		lines.add(result == null ? "result: none" : "result: success=" + result.isSuccess()
				+ (result.getMessage() == null ? "" : ", " + result.getMessage()));
		return lines;
	}

	/** answer yes|no: answers the confirm the page waits for, or closes the page it opened with a close callback. */
	static List<String> answer(boolean yes) {
		// A pending confirm is answered first. Only when there is none, or its plugin cannot take
		// a confirm callback, does the answer go to an open child page.
		ConfirmCallBackListener confirm = ((AbstractFormView) view).takeWaitingConfirm();
		if (confirm != null && confirm.getPlugin() instanceof IConfirmCallBack) {
			((IConfirmCallBack) confirm.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(view,
					confirm.getCallBackId(), yes ? MessageBoxResult.Yes : MessageBoxResult.No));
		} else {
			AbstractFormView child = ((AbstractFormView) view).getOpenChild();
			if (child == null) {
				return List.of("nothing to answer");
			}
			// Yes returns an opType of "refresh" to the parent before closing; no closes with no
			// data.
			child.returnDataToParent(yes ? Map.of("opType", "refresh") : null);
			child.close();
		}
		return shown();
	}

	/** What the open page (and the page it moved on to) showed, then the bills it shows. */
	static List<String> shown() {
		// takeShown is called first for every page kind, and the copy keeps the list editable for
		// the lines added below.
		List<String> lines = new ArrayList<>(((AbstractFormView) view).takeShown());
		if (view instanceof ListView) {
			for (ListSelectedRow row : ((ListView) view).getSelectedRows()) {
				// Selected rows are reloaded from the store by key, so the lines show stored data
				// rather than anything the list holds.
				lines.add(describe(BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
						((ListView) view).getBillFormId())));
			}
		} else if (view.getModel() != null) {
			lines.add(describe(view.getModel().getDataEntity()));
		}
		return lines;
	}

	/**
	 * wait [PERCENT]: the client polls the open progress form until its bar stops (or shows PERCENT); prints each
	 * change, then what the page showed.
	 */
	static List<String> waitForProgress(int percent) {
		AbstractFormView form = ((AbstractFormView) view).getOpenChild();
		// Only a child form with a "progressbarap" control counts as a progress form.
		if (form == null || form.getControl("progressbarap") == null) {
			return List.of("no progress form");
		}
		ProgressBar bar = form.getControl("progressbarap");
		Label tip = form.getControl("lblprogress");
		List<String> lines = new ArrayList<>();
		String last = "";
		// At most 600 polls about 100 ms apart, roughly a minute, so a bar that never stops cannot
		// hang the command.
		for (int polls = 0; bar.isRunning() && polls < 600; polls++) {
			bar.poll();
			String now = "progress " + bar.getProgress() + ": " + tip.getText();
			// Only changed lines are kept, so several polls at the same progress and tip print
			// once.
			if (!now.equals(last)) {
				lines.add(now);
				last = now;
			}
			// The check runs before sleeping, so "wait 50" returns at the first poll showing 50 or
			// more without a further pause.
			if (bar.getProgress() >= percent) {
				break;
			}
			sleep(100);
		}
		lines.addAll(shown());
		return lines;
	}

	/** task wait|click|release|stop: the task center's entry of the latest background task. */
	static List<String> task(String action) {
		// The task taken is the last entry in the map's iteration order.
		List<Map.Entry<String, JobFormInfo>> tasks = new ArrayList<>(TaskClientProxy.getTasks().entrySet());
		if (tasks.isEmpty()) {
			return List.of("no background task");
		}
		Map.Entry<String, JobFormInfo> task = tasks.get(tasks.size() - 1);
		if ("stop".equals(action)) {
			ScheduleServiceHelper.stopTask(task.getKey());
			return List.of("stop asked");
		}
		// The task's state is queried once; the wait loop below reads this same object.
		TaskInfo info = ScheduleServiceHelper.queryTask(task.getKey());
		// Loops only for "wait", up to 600 times 100 ms while the task is not reported ended.
		for (int polls = 0; "wait".equals(action) && !info.isTaskEnd() && polls < 600; polls++) {
			sleep(100);
		}
		if ("wait".equals(action)) {
			return List.of("task " + (info.isTaskEnd() ? "ended" : "running") + ", progress " + info.getProgress() + ": "
					+ info.getDesc());
		}
		// The click handler is built from the class name the job form info carries, then bound to
		// that info and the current page.
		AbstractTaskClick click = (AbstractTaskClick) TypesContainer.createInstance(task.getValue().getClickClassName());
		click.setContext(task.getValue(), view);
		List<String> lines = new ArrayList<>(List.of("task " + (info.isTaskEnd() ? "ended" : "running") + ", progress "
				+ info.getProgress() + ": " + info.getDesc()));
		// Any action other than "click" reaches release here, since "stop" and "wait" have already
		// returned.
		if ("click".equals(action)) {
			click.click(new ClickEventArgs(view));
		} else {
			lines.add("released: " + click.release());
		}
		lines.addAll(shown());
		return lines;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is restored, so a following sleep returns at once rather than
			// blocking again.
			Thread.currentThread().interrupt();
		}
	}

	/** A parameter value: true, false, a number or a text. */
	static Object literalOrBoolean(String text) {
		// Only exact lowercase "true" and "false" become Boolean; "True" goes on to literal and
		// stays text.
		return "true".equals(text) || "false".equals(text) ? Boolean.valueOf(text) : literal(text);
	}

	/** A new bill page of the entity; its bill starts with three entry rows. */
	static BillView newBill(String entityNumber) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(entityNumber);
		BillView bill = new BillView();
		bill.initialize(parameter);
		// New data must exist before rows can be added to its entries.
		bill.getModel().createNewData();
		for (IDataEntityProperty entry : bill.getModel().getDataEntityType().getProperties()) {
			// The condition fails at once for non-entry properties, so only entry properties get
			// rows: the demo bill's entryentity starts with three.
			for (int i = 0; entry instanceof EntryProp && i < 3; i++) {
				bill.getModel().getEntryEntity(entry.getName()).addNew();
			}
		}
		return bill;
	}

	/**
	 * filter FIELD OP VALUE [TYPE]: the analysis of the compare operator (= or in: equals, != or not in: not
	 * equals) on a filter row of the demo bill's item-class field, compared by FIELD's property (number, name
	 * or id); TYPE is a second row choosing the item's base-data type.
	 */
	static List<String> filter(String[] args) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(DEMO_BILL);
		// FIELD is a dotted path such as "itemclass.number": the item-class field, then the
		// property compared. A path without a dot fails on path[1].
		String[] path = args[0].split("\\.");
		ItemClassTypeProp typeProp = (ItemClassTypeProp) type.findProperty(((ItemClassProp) type.findProperty(path[0]))
				.getTypePropName());
		// The compared property is read from the first item type. Every base-data type here
		// registers the same id, number, name and enable properties, so either type gives the same
		// names.
		IDataEntityProperty compared = typeProp.getItemTypes().values().iterator().next().getProperty(path[1]);
		// "=" and "in" (any case) choose the equals analysis; every other operator chooses
		// not-equals.
		boolean equals = "=".equals(args[1]) || "in".equalsIgnoreCase(args[1]);
		FilterObject filterObject = new FilterObject();
		filterObject.getFilterRows().add(new FilterRow(0, new FilterField(type.findProperty(path[0]), compared,
				args[0]), new CompareType(equals ? "等于" : "不等于"), List.of(args.length > 2 ? args[2] : "")));
		// The optional type row compares the item-class type field with the given base-data type.
		if (args.length > 3) {
			filterObject.getFilterRows().add(new FilterRow(1, new FilterField(typeProp, typeProp, typeProp.getName()),
					new CompareType("等于"), List.of(args[3])));
		}
		ItemClassEqualsAnalysis analysis = equals ? new ItemClassEqualsAnalysis() : new ItemClassNotEqualsAnalysis();
		ConditionVariableContext ctx = new ConditionVariableContext(type, filterObject,
				filterObject.getFilterRows().get(0), args[1]);
		// The calls go in this order: script and description, then the query filter. The type
		// filter is added only when a query filter was produced, and both filter states are
		// printed.
		analysis.getScriptFilter(ctx);
		List<String> lines = new ArrayList<>(List.of("script: " + ctx.getScript(), "desc: " + ctx.getFilterDesc()));
		analysis.getVariableFilter(ctx);
		lines.add("qfilter: " + ctx.getQFilter());
		if (ctx.getQFilter() != null) {
			analysis.addItemClassTypeFilter(ctx);
			lines.add("with type: " + ctx.getQFilter());
		}
		return lines;
	}

	/** func NAME [ARG...] */
	static Object func(String[] args) {
		// An unknown name throws here, outside the try below, so run prints it with its class
		// name.
		BOSUDFunction function = FUNCTIONS.stream().filter(f -> f.getName().equals(args[0])).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("no function " + args[0]));
		// Each argument becomes Integer, Double or String, so "12" is passed as 12, not "12".
		Object[] params = Arrays.stream(args, 1, args.length).map(Main::literal).toArray();
		try {
			// Each call gets a new instance for a fresh expression context. An
			// IllegalArgumentException from the function is returned as its message, so it prints
			// as a plain answer.
			return function.getInstance(new ExpressionContext()).call(params);
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		}
	}

	/** A formula literal: an Integer, a Double or a String as it reads. */
	static Object literal(String text) {
		try {
			// Integer is tried before Double: "007" gives 7, "1e3" gives 1000.0, and "NaN" gives
			// Double NaN rather than text.
			return Integer.valueOf(text);
		} catch (NumberFormatException notInteger) {
			try {
				return Double.valueOf(text);
			} catch (NumberFormatException notNumber) {
				return text;
			}
		}
	}

	/** The demo bill: header, org fields, an item-class field, an entry; its operations, form and rules; base data. */
	static void registerDemo() {
		// Each record is id, number and name; the ids are the keys later found by number.
		registerBasedata("bos_org", new Object[][] { { 100L, "100", "总部" }, { 200L, "200", "华南公司" } });
		registerBasedata("bos_user", new Object[][] { { 1L, "admin", "管理员" }, { 9L, "zhang", "张三" } });
		registerBasedata("bd_material", new Object[][] { { 1001L, "M001", "螺丝" }, { 1002L, "M002", "螺母" } });
		// Two customers share a name but have different numbers, so lookups by number still tell
		// them apart.
		registerBasedata("bd_customer", new Object[][] { { 2001L, "C001", "甲公司" }, { 2002L, "C002", "乙公司" },
				{ 2003L, "C003", "甲公司" } });
		// Registered with no properties and no operations.
		EntityMetadataCache.register(new MainEntityType("perm_olddataruleenable"), List.of());
		// The fields attach fills: id, file id, entity number and the panel bill's key.
		MainEntityType attachment = new MainEntityType("bos_attachment");
		attachment.registerProperty(new LongPKFieldProp("id"), true);
		attachment.registerProperty(new VarcharProp("ffileid"), false);
		attachment.registerProperty(new VarcharProp("fbilltype"), false);
		attachment.registerProperty(new LongProp("finterid"), false);
		EntityMetadataCache.register(attachment, List.of(operation("attachmentview", "attachmentview", "预览", Map.of())));
		BillEntityType bill = new BillEntityType(DEMO_BILL);
		bill.registerProperty(new LongPKFieldProp("id"), true);
		bill.registerProperty(new VarcharProp("billno"), false);
		bill.registerProperty(new BillStatusProp("billstatus"), false);
		bill.registerProperty(new VarcharProp("name"), false);
		bill.registerProperty(new MainOrgProp("org", "bos_org"), false);
		// settleorg and, below, entryorg each carry an org relation pointing at the header's org
		// field.
		bill.registerProperty(orgFollowing("settleorg", "org"), false);
		bill.registerProperty(new ItemClassTypeProp("itemtype", List.of("bd_material", "bd_customer")), false);
		// itemclass takes its base-data type from itemtype, the type field that filter reaches
		// through getTypePropName.
		bill.registerProperty(new ItemClassProp("itemclass", "itemtype"), false);
		bill.registerProperty(new AttachmentProp("attachmentfield"), false);
		// Marks which fields hold the bill number, the status and the main org, which find and the
		// operations read.
		bill.setBillNo("billno");
		bill.setBillStatus("billstatus");
		bill.setMainOrg("org");
		EntryType entry = new EntryType("entryentity");
		entry.setParent(bill);
		entry.registerProperty(new LongPKFieldProp("id"), true);
		entry.registerProperty(new VarcharProp("itemname"), false);
		entry.registerProperty(orgFollowing("entryorg", "org"), false);
		bill.registerProperty(new EntryProp("entryentity", entry), false);
		// An operation's key and type can differ: savesubmit runs the submit type with a save
		// step, and deletenew runs delete followed by new.
		List<Map<String, Object>> operations = new ArrayList<>(List.of(operation("save", "save", "保存", Map.of()),
				operation("submit", "submit", "提交", Map.of("checkFormDataVersion", true)),
				operation("savesubmit", "submit", "保存并提交", Map.of("saveOp", Map.of("key", "save", "isSave", true))),
				operation("audit", "audit", "审核", Map.of("checkFormDataVersion", true)),
				operation("submitandnew", "submitandnew", "提交并新增", Map.of()),
				operation("donothing", "donothing", "空操作", Map.of()), operation("delete", "delete", "删除", Map.of()),
				operation("deletenew", "delete", "删除并新增", Map.of("afterOperation", "new")),
				operation("trash", "trash", "回收站", Map.of()), operation("viewtrash", "viewtrash", "查看回收站", Map.of()),
				operation("refresh", "refresh", "刷新", Map.of()), operation("new", "new", "新增", Map.of()),
				operation("next", "next", "下一条", Map.of()), operation("previous", "previous", "上一条", Map.of())));
		// Index 5 is the donothing entry, so inserting an operation before it would put this
		// success message on another operation.
		operations.get(5).put("successMsg", Map.of("zh_CN", "空操作已执行。"));
		EntityMetadataCache.register(bill, operations);
		// Operation types are mapped to their classes; the type in each operation map picks the
		// class.
		AbstractFormView.registerOperation("save", Save.class);
		AbstractFormView.registerOperation("submit", Submit.class);
		AbstractFormView.registerOperation("audit", Audit.class);
		AbstractFormView.registerOperation("submitandnew", SubmitAndNew.class);
		AbstractFormView.registerOperation("donothing", Donothing.class);
		AbstractFormView.registerOperation("delete", Delete.class);
		AbstractFormView.registerOperation("trash", Trash.class);
		AbstractFormView.registerOperation("viewtrash", ViewTrash.class);
		AbstractFormView.registerOperation("attachmentview", AttachmentView.class);
		FormRoot billRoot = new FormRoot();
		// The bill form holds a single editor, for the name field.
		billRoot.getItems().add(new FieldEdit(bill.getProperty("name")));
		FormMetadataCache.register(new FormConfig(DEMO_BILL, DEMO_BILL, "bill", "演示单据"), billRoot);
		FormMetadataCache.register(new FormConfig("bos_list", null, "list", "列表"), new FormRoot());
		// One attachment service instance answers both the panel and the field proxy.
		AttachmentServiceImpl attachments = new AttachmentServiceImpl();
		ServiceFactory.register(IAttachmentModelProxy.class, attachments);
		ServiceFactory.register(IAttachmentFieldModelProxy.class, attachments);
		// the forms here keep no runtime metadata (no control is bound to a field)
		ServiceFactory.register(MetadataService.class, (formId, metaType, key) -> null);
		// A rule on org using UpdateOrgDelegateAction with org as its org field, and one on name
		// using CallFieldChangeAction with the expression "org".
		FormMetadataCache.registerRule(DEMO_BILL, "org", UpdateOrgDelegateAction.class.getName(),
				Map.of("orgField", "org"));
		FormMetadataCache.registerRule(DEMO_BILL, "name", CallFieldChangeAction.class.getName(),
				Map.of("expression", "org"));
	}

	private static Map<String, Object> operation(String key, String type, String name, Map<String, Object> parameter) {
		// Copied into a HashMap because Map.of is immutable, and registerDemo later adds
		// successMsg to one operation map.
		return new HashMap<>(Map.of("key", key, "type", type, "name", Map.of("zh_CN", name), "parameter", parameter));
	}

	private static OrgProp orgFollowing(String name, String orgField) {
		// An org field over bos_org whose relation names the field it follows.
		OrgProp org = new OrgProp(name, "bos_org");
		org.getOrgRelation().add(new OrgRelationItem(new OrgRelationItemOrg(orgField)));
		return org;
	}

	/** A base-data type with id, number and name, and its stored records. */
	private static void registerBasedata(String entityNumber, Object[][] records) {
		// Each base-data type gets id, number, name and an enable status, set to "1" for every
		// stored record.
		BasedataEntityType type = new BasedataEntityType(entityNumber);
		type.registerProperty(new LongPKFieldProp("id"), true);
		type.registerProperty(new VarcharProp("number"), false);
		type.registerProperty(new VarcharProp("name"), false);
		type.registerProperty(new BillStatusProp("enable"), false);
		// Base-data types get only a delete operation.
		EntityMetadataCache.register(type, List.of(operation("delete", "delete", "删除", Map.of())));
		for (Object[] record : records) {
			DynamicObject row = new DynamicObject(type);
			row.set("id", record[0]);
			row.set("number", record[1]);
			row.set("name", record[2]);
			row.set("enable", "1");
			BusinessDataServiceHelper.store(row);
		}
	}

	static List<DynamicObject> stored(String entityNumber) {
		// A null filter returns every stored record of the entity.
		return BusinessDataServiceHelper.query(entityNumber, null);
	}

	/** A data entity as a line: its fields (records by number) and entry rows. */
	static String describe(DynamicObject dataEntity) {
		// A null entity, such as a failed load, prints as "null" rather than throwing.
		if (dataEntity == null) {
			return "null";
		}
		StringBuilder text = new StringBuilder("{");
		for (IDataEntityProperty property : dataEntity.getDataEntityType().getProperties()) {
			Object value = dataEntity.get(property.getName());
			if (value instanceof DynamicObjectCollection) {
				// Entry rows are described recursively, so a bill prints as {id=…, billno=B1,
				// entryentity=[{…}, {…}, {…}]}.
				value = ((DynamicObjectCollection) value).stream().map(Main::describe).collect(Collectors.toList());
			} else if (value instanceof DynamicObject) {
				// A referenced record is shown by its number, e.g. org=200 rather than the whole
				// record.
				value = ((DynamicObject) value).getString("number");
			}
			// Null fields are left out, and the separator is written only once a field has been
			// added.
			if (value != null) {
				text.append(text.length() > 1 ? ", " : "").append(property.getName()).append('=').append(value);
			}
		}
		return text.append('}').toString();
	}
}
