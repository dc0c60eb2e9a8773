/*
 * Exercises ImportProjTeamUtils through a FormView that records each notice, shown form and
 * download as a string. Before each test, saveData rebuilds the same users, roles, orgs, current
 * team and partner link. Tests then either call matchUserRole and inspect its matchedList,
 * matchedUserIds, outerStaffs and matchFailedList, or call one of the finishImport variants. For
 * the variants they check the entries filled on the bill, the last notice, and the result workbook
 * read back through the recorded download URL.
 */
package kd.pmgt.pmas.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ImportProjTeamUtilsTest {
	private static final String[] HEADER = {"人员", "人员类型", "角色", "失败原因"};
	private static final String[] KEYS = {"member", "stafftype", "role", "failmsg"};
	/**
	 * Expected notice when OK and OUTER import and UNKNOWN fails: two rows succeed and one fails,
	 * so the user is pointed to the result file.
	 */
	private static final String PARTIAL = "导入成功2行，导入失败1行，请检查《导入结果.xls》。";
	/**
	 * Pairs user 1 with role R02; the current team holds user 1 only with R01, so this pair is new
	 * and passes. The phone is blank, so the user's own phone is used.
	 */
	private static final JSONArray OK = row("member", "张三", "stafftype", "内部人员", "role", "项目经理", "telno", "", "note", "n1");
	/**
	 * Outside staff, resolved through the bos_bizpartneruser record to partner 9.
	 */
	private static final JSONArray OUTER = row("member", "王五", "stafftype", "外部人员", "role", "成员", "telno", "139", "empnum", "W001");
	/**
	 * No user with this name is saved, so the row fails with the "does not exist" message.
	 */
	private static final JSONArray UNKNOWN = row("member", "赵六", "stafftype", "内部人员", "role", "成员");

	/** 公司下的部门，部门下的小组；张三、两个李四、外部人员王五；张三已以成员角色在项目500中 */
	@BeforeEach
	void saveData() {
		// Clears all saved records first, since some tests save extra records that must not leak
		// into the next test.
		BusinessDataServiceHelper.clear();
		DynamicObject company = record("bos_org", "id", 100L, "name", "华东公司", "iscompany", true);
		DynamicObject dept = record("bos_org", "id", 101L, "name", "工程部", "parent", company);
		DynamicObject zhang = record("bos_user", "id", 1L, "name", "张三", "number", "E001", "phone", "13800000001", "enable", "1", "org", dept);
		DynamicObject wang = record("bos_user", "id", 4L, "name", "王五", "number", "W001", "phone", "139", "enable", "1");
		DynamicObject member = record("perm_role", "id", "R01", "name", "成员");
		// Users 2 and 3 share a name and differ only by number and phone, which the duplicate-name
		// test relies on.
		BusinessDataServiceHelper.save(company, dept, zhang, wang, member,
				record("bos_user", "id", 2L, "name", "李四", "number", "E002", "phone", "13800000002", "org", dept),
				record("bos_user", "id", 3L, "name", "李四", "number", "E003", "phone", "13800000003", "org", dept),
				record("perm_role", "id", "R02", "name", "项目经理"),
				record("pmas_nowteam", "id", 1L, "project", 500L, "member", zhang, "role", member),
				record("bos_bizpartneruser", "id", 1L, "user", wang, "bizpartner", record("bd_bizpartner", "id", 9L, "name", "建安监理")));
	}

	@Test
	void openUserMultiSelectPageShowsUserF7() {
		AbstractBillPlugIn plugIn = plugIn("pmas_teamchange");
		ImportProjTeamUtils.openUserMultiSelectPage(plugIn);
		// The expected action is one modal showForm with close key back_userf7 and no custom
		// params.
		assertEquals(Collections.singletonList("showForm bos_usertreelistf7 Modal callback=back_userf7 params={} list=bos_user multiSelect=true"),
				actions(plugIn));
	}

	@Test
	void openImportExcelPageCopiesParams() {
		AbstractBillPlugIn plugIn = plugIn("pmas_teamchange");
		Map<String, Object> params = new HashMap<>();
		params.put("entity", "pmas_teamchange");
		ImportProjTeamUtils.openImportExcelPage(plugIn, "pmas_importteam", params, "back_import");
		// The custom params map is copied into the shown form as given, and the caller's callback
		// key is kept.
		assertEquals(Collections.singletonList("showForm pmas_importteam Modal callback=back_import params={entity=pmas_teamchange}"),
				actions(plugIn));
	}

	@Test
	void matchUserRoleSplitsRows() {
		// Each input row goes to exactly one list: inside matches, outer staff, or failures.
		Map<String, Object> result = ImportProjTeamUtils.matchUserRole(rows(OK, OUTER, UNKNOWN));
		Map<String, Object> matched = only((List<Map<String, Object>>) result.get("matchedList"));
		assertEquals(1L, matched.get("matchedUserId"));
		assertEquals("R02", matched.get("matchedRoleId"));
		assertEquals(Collections.singleton(1L), result.get("matchedUserIds"));
		// Outer rows are kept as their raw cells, so cell 0 still holds the member name.
		assertEquals("王五", ((JSONArray) only((List<JSONArray>) result.get("outerStaffs"))).getJSONObject(0).getString("cellValue"));
		assertEquals(Collections.singletonList("人员赵六不存在。"), failMsgs(result));
	}

	@Test
	void finishImportFillsTeamChangeBill() throws IOException {
		FormView view = bill("pmas_teamchange");
		ImportProjTeamUtils.finishImport(rows(OK, OUTER, UNKNOWN), view.getModel(), view, HEADER, KEYS);
		DynamicObject entry = only(view.getModel().getEntryEntity("chteamentry"));
		// The department is the user's org 101; the company is its parent 100, the org flagged
		// iscompany.
		assertEquals("张三 项目经理 工程部 华东公司", names(entry, "chmember", "chrole", "chorg", "chcompany"));
		// 未填联系电话时取用户的联系电话
		assertEquals("13800000001", entry.getString("chtelno"));
		assertEquals("n1", entry.getString("chnote"));
		DynamicObject outer = only(view.getModel().getEntryEntity("chteamouterentry"));
		assertEquals("王五 建安监理 成员", names(outer, "outchpartner", "outchbizpartner", "outchroleobj"));
		// The outer phone is taken from the row's telno cell, not from user 4.
		assertEquals("139", outer.getString("outchtelno"));
		// In the change bill a mixed result is a success notice shown for 3000; compare the tip in
		// finishImportTeam.
		assertEquals("success(3000) " + PARTIAL, last(view));
		// 导入结果文件：必填列表头带*，失败行带原因
		assertEquals(Arrays.asList("人员*|人员类型|角色|失败原因", "赵六|内部人员|成员|人员赵六不存在。"), resultFile(view));
	}

	@Test
	void finishImportAddFlagsOriginalRows() {
		FormView view = bill("pmas_teamadd");
		ImportProjTeamUtils.finishImportAdd(rows(OK, OUTER), view.getModel(), view, HEADER, KEYS);
		DynamicObject entry = only(view.getModel().getEntryEntity("tmemberentry"));
		assertEquals("张三 项目经理 工程部 华东公司", names(entry, "member", "role", "insideorg", "insidecompany"));
		// Every imported line of the add bill is flagged isoriginal.
		assertEquals(Boolean.TRUE, entry.get("isoriginal"));
		DynamicObject outer = only(view.getModel().getEntryEntity("outtmemberentry"));
		// The field key outbizparter is spelled as the form declares it.
		assertEquals("王五 建安监理 成员", names(outer, "outpartner", "outbizparter", "outroleobj"));
		// With no failed rows there is a plain success notice with no duration, and no result file
		// is needed.
		assertEquals("success 导入成功。", last(view));
	}

	@Test
	void finishImportAppSkipsCurrentTeamCheck() {
		// 没有项目，张三已在当前团队中的成员角色照样导入
		FormView view = new FormView("pmas_projectapp");
		JSONArray current = row("member", "张三", "stafftype", "内部人员", "role", "成员");
		// The view is built directly instead of through bill(), so no project is set on it.
		ImportProjTeamUtils.finishImportApp(rows(current, OUTER), view.getModel(), view, HEADER, KEYS);
		DynamicObject entry = only(view.getModel().getEntryEntity("proappteamentity"));
		assertEquals("张三 成员 工程部 华东公司", names(entry, "teamuser", "teamrole", "teamorg", "teamcompany"));
		// The phone again falls back to user 1's stored phone because the row has no telno cell.
		assertEquals("13800000001", entry.getString("teamtelno"));
		DynamicObject outer = only(view.getModel().getEntryEntity("teamouterstaffentity"));
		assertEquals("王五 建安监理 成员", names(outer, "outteampartner", "outbizpartner", "outroleobj"));
		assertEquals("success 导入成功。", last(view));
	}

	@Test
	void finishImportTeamTipsMixedResult() throws IOException {
		FormView view = bill("pmas_projectteam");
		ImportProjTeamUtils.finishImportTeam(rows(OK, OUTER, UNKNOWN), view.getModel(), view, HEADER, KEYS);
		assertEquals("张三 项目经理 工程部 华东公司", names(only(view.getModel().getEntryEntity("teamentry")), "member", "role", "entryorg", "entrycompany"));
		assertEquals("王五 建安监理 成员", names(only(view.getModel().getEntryEntity("outerteamentry")), "outpartner", "outbizpartner", "outroleobj"));
		// The same mixed result as in finishImport, but shown as a tip rather than a success
		// notice.
		assertEquals("tip(3000) " + PARTIAL, last(view));
		// 人员类型也是必填列
		assertEquals("人员*|人员类型*|角色|失败原因", resultFile(view).get(0));
	}

	@Test
	void isUserRoleUniqueRefusesRepeatedPair() {
		AbstractBillPlugIn plugIn = plugIn("pmas_projectteam");
		IDataModel model = plugIn.getView().getModel();
		for (int i = 0; i < 2; i++) {
			model.createNewEntryRow("teamentry");
			// Ids are given; the model resolves them to records, so the tip below can show names.
			model.setValue("member", 1L, i);
			model.setValue("role", "R01", i);
		}
		Map<String, String> para = new HashMap<>();
		para.put("member", "member");
		para.put("role", "role");
		para.put("entry", "teamentry");
		// Row 1 is checked against the other rows of the entry and repeats row 0's pair (1, R01),
		// so it is refused.
		assertFalse(ImportProjTeamUtils.isUserRoleUnique(plugIn, 1, para));
		assertEquals(Collections.singletonList("tip 人员：张三。角色：成员。已在申请明细中。"), actions(plugIn));
		// On refusal the role of the checked row is cleared, while its member stays.
		assertNull(model.getValue("role", 1));
		model.setValue("role", "R02", 1);
		// After the role changes to R02 the pair (1, R02) occurs once, so the same row now passes.
		assertTrue(ImportProjTeamUtils.isUserRoleUnique(plugIn, 1, para));
	}

	@Test
	void emptyImportOnlyTips() {
		FormView view = bill("pmas_teamchange");
		// An empty import only shows the tip, with no download, and leaves the entry untouched.
		ImportProjTeamUtils.finishImport(new JSONArray(), view.getModel(), view, HEADER, KEYS);
		assertEquals(Collections.singletonList("tip 导入内容为空。请检查模板是否匹配或者导入文件的内容是否为空。"), view.getActions());
		assertTrue(view.getModel().getEntryEntity("chteamentry").isEmpty());
	}

	@Test
	void failedRowsTellWhy() {
		// The member cell is empty and there is no role cell, so this row fails on the required
		// member.
		JSONArray blank = row("member", "", "stafftype", "内部人员");
		// The role name 监理 matches no saved perm_role.
		JSONArray noRole = row("member", "张三", "stafftype", "内部人员", "role", "监理");
		Map<String, Object> result = ImportProjTeamUtils.matchUserRole(rows(blank, noRole));
		// 必填列名去掉最后一个字符
		assertEquals(Arrays.asList("“member”为空，导入失败。", "张三在系统中不具备监理角色。"), failMsgs(result));
		// Neither failing row reaches matchedList.
		assertTrue(((List<?>) result.get("matchedList")).isEmpty());
	}

	@Test
	void duplicateNamesToldByPhoneOrNumber() {
		JSONArray byPhone = row("member", "李四", "stafftype", "内部人员", "telno", "13800000003", "empnum", "");
		JSONArray byNumber = row("member", "李四", "stafftype", "内部人员", "telno", "", "empnum", "E002");
		JSONArray neither = row("member", "李四", "stafftype", "内部人员", "telno", "", "empnum", "");
		// 联系电话和工号属于同批导入的张三，不能认作李四
		JSONArray others = row("member", "李四", "stafftype", "内部人员", "telno", "13800000001", "empnum", "E001");
		Map<String, Object> result = ImportProjTeamUtils.matchUserRole(rows(byPhone, byNumber, neither, others, OK));
		List<Map<String, Object>> matched = (List<Map<String, Object>>) result.get("matchedList");
		// Phone 13800000003 belongs only to user 3 among the two users sharing the name.
		assertEquals(3L, matched.get(0).get("matchedUserId"));
		// Number E002 singles out user 2.
		assertEquals(2L, matched.get(1).get("matchedUserId"));
		// Matched rows keep input order, skipping failures: byPhone, byNumber, then OK at index 2.
		assertEquals(1L, matched.get(2).get("matchedUserId"));
		assertEquals(3, matched.size());
		String ambiguous = "存在同名人员，根据联系电话和工号依然无法识别，请检查。";
		// The neither row and the others row both fail with the same text.
		assertEquals(Arrays.asList(ambiguous, ambiguous), failMsgs(result));
	}

	@Test
	void pairInCurrentTeamIsRefused() throws IOException {
		// 当前团队中同一人员角色有两行
		BusinessDataServiceHelper.save(record("pmas_nowteam", "id", 2L, "project", 500L, "member", 1L, "role", "R01"));
		FormView view = bill("pmas_teamchange");
		JSONArray current = row("member", "张三", "stafftype", "内部人员", "role", "成员");
		// The pair (user 1, R01) is already in project 500's current team, so the change bill
		// refuses it.
		ImportProjTeamUtils.finishImport(rows(current), view.getModel(), view, HEADER, KEYS);
		assertTrue(view.getModel().getEntryEntity("chteamentry").isEmpty());
		assertEquals(Arrays.asList("人员*|人员类型|角色|失败原因", "张三|内部人员|成员|姓名：张三，角色：成员，已存在于该项目团队中，无法导入。"), resultFile(view));
		FormView add = bill("pmas_teamadd");
		ImportProjTeamUtils.finishImportAdd(rows(current), add.getModel(), add, HEADER, KEYS);
		// A header line plus the one refused row, so the add bill refuses the pair as well.
		assertEquals(2, resultFile(add).size());
		FormView team = bill("pmas_projectteam");
		ImportProjTeamUtils.finishImportTeam(rows(current), team.getModel(), team, HEADER, KEYS);
		// The team bill also refuses it.
		assertEquals(2, resultFile(team).size());
	}

	@Test
	void outerStaffResolvedByNameThenNumber() {
		List<DynamicObject> users = Arrays.asList(user("A", "n1"), user("A", "n2"), user("X", "n2"), user("Z", "n3"));
		// The name X is unique, so it is returned without any number.
		assertEquals("X/n2", nameNumber(ImportProjTeamUtils.getUserInfoByNameOrNumber(users, "X", null)));
		// 同名时按工号，工号重复时再按名称
		assertEquals("A/n2", nameNumber(ImportProjTeamUtils.getUserInfoByNameOrNumber(users, "A", "n2")));
		// 工号属于不同名的人时不采用；仍未识别时取第一个同名用户
		assertEquals("A/n1", nameNumber(ImportProjTeamUtils.getUserInfoByNameOrNumber(users, "A", "n3")));
		// With no number to tell two users named A apart, the first A in list order is returned.
		assertEquals("A/n1", nameNumber(ImportProjTeamUtils.getUserInfoByNameOrNumber(users, "A", null)));
	}

	/**
	 * keyValues alternate field name and value; the type is created on the spot with no declared
	 * fields.
	 */
	private static DynamicObject record(String entity, Object... keyValues) {
		DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
		for (int i = 0; i < keyValues.length; i += 2) {
			obj.set((String) keyValues[i], keyValues[i + 1]);
		}
		return obj;
	}

	private static DynamicObject user(String name, String number) {
		return record("bos_user", "name", name, "number", number);
	}

	private static String nameNumber(DynamicObject user) {
		return user.getString("name") + "/" + user.getString("number");
	}

	/** 导入的一行：columnKey、cellValue 成对给出，列名为 columnKey 加* */
	private static JSONArray row(String... keyValues) {
		JSONArray row = new JSONArray();
		for (int i = 0; i < keyValues.length; i += 2) {
			JSONObject cell = new JSONObject();
			cell.put("columnKey", keyValues[i]);
			cell.put("columnName", keyValues[i] + "*");
			cell.put("cellValue", keyValues[i + 1]);
			row.add(cell);
		}
		return row;
	}

	/** 每次取副本，匹配时会向行内追加失败原因 */
	private static JSONArray rows(JSONArray... rows) {
		JSONArray array = new JSONArray();
		for (JSONArray row : rows) {
			array.add(row.clone());
		}
		return array;
	}

	private static FormView bill(String formId) {
		FormView view = new FormView(formId);
		// Every bill opened through bill() is on project 500, the project of the saved current
		// team.
		view.getModel().setValue("project", record("pmas_project", "id", 500L));
		return view;
	}

	private static AbstractBillPlugIn plugIn(String formId) {
		// An empty anonymous subclass, since AbstractBillPlugIn is abstract.
		AbstractBillPlugIn plugIn = new AbstractBillPlugIn() {
		};
		plugIn.setView(bill(formId));
		return plugIn;
	}

	private static List<String> actions(AbstractBillPlugIn plugIn) {
		// The cast holds because plugIn() always sets a FormView built by bill().
		return ((FormView) plugIn.getView()).getActions();
	}

	private static String last(FormView view) {
		// Throws IndexOutOfBoundsException when nothing was recorded, which fails the test.
		return view.getActions().get(view.getActions().size() - 1);
	}

	private static <T> T only(List<T> list) {
		// Fails the test unless the list has exactly one element.
		assertEquals(1, list.size());
		return list.get(0);
	}

	private static String names(DynamicObject entry, String... keys) {
		StringJoiner joiner = new StringJoiner(" ");
		for (String key : keys) {
			// A reference left unset throws NullPointerException here, which fails the test.
			joiner.add(entry.getDynamicObject(key).getString("name"));
		}
		return joiner.toString();
	}

	private static List<String> failMsgs(Map<String, Object> result) {
		List<String> msgs = new ArrayList<>();
		for (Object failed : (JSONArray) result.get("matchFailedList")) {
			// Each failed row becomes a JSONObject whose failmsg holds its reason.
			msgs.add(((JSONObject) failed).getString("failmsg"));
		}
		return msgs;
	}

	/** 下载的导入结果文件，每行各格以|相连 */
	private static List<String> resultFile(FormView view) throws IOException {
		// substring(9) drops the "download " prefix; get() throws when no download was recorded,
		// failing the test.
		String url = view.getActions().stream().filter(a -> a.startsWith("download ")).findFirst().get().substring(9);
		List<String> lines = new ArrayList<>();
		// File(URI) accepts only file: URIs, so the recorded URL must point to a local file.
		try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(new File(URI.create(url))))) {
			// A missing 导入结果 sheet gives null here, and the loop then throws.
			for (Row row : workbook.getSheet("导入结果")) {
				StringJoiner joiner = new StringJoiner("|");
				for (Cell cell : row) {
					joiner.add(cell.getStringCellValue());
				}
				lines.add(joiner.toString());
			}
		}
		return lines;
	}
}
