/*
 * Runs one import of team members into a team-change bill and prints what landed in its two
 * entries. main first saves orgs, users, roles, project 500's current team and a business-partner
 * link through BusinessDataServiceHelper. It then opens a pmas_teamchange view on project 500 and
 * builds four spreadsheet rows with row(). finishImport matches those rows against the saved users
 * and roles, fills chteamentry for inside staff and chteamouterentry for outside staff, and
 * reports the result through the view. The order matters: the data must be saved before the view's
 * model resolves the project and before the rows are matched.
 */
package kd.pmgt.pmas.example;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.common.utils.ImportProjTeamUtils;

/**
 * The team change bill's plug-in importing a spreadsheet of team members, on the host stand-in.
 */
public class TeamChangeImportPlugin extends AbstractBillPlugIn {
	// 导入结果文件的表头和列
	private static final String[] FAIL_HEADER = {"人员", "人员类型", "角色", "联系电话", "工号", "备注", "失败原因"};
	/**
	 * Must stay parallel to FAIL_HEADER index for index, since row() reads both arrays at the same
	 * position; a row can therefore have at most seven cells.
	 */
	private static final String[] FAIL_COLUMNKEY = {"member", "stafftype", "role", "telno", "empnum", "note", "failmsg"};

	public static void main(String[] args) {
		saveData();
		TeamChangeImportPlugin plugIn = new TeamChangeImportPlugin();
		plugIn.setView(new FormView("pmas_teamchange"));
		IDataModel model = plugIn.getView().getModel();
		// Project 500 is the project of the pmas_nowteam record saved in saveData, where user 2
		// already holds role R01.
		model.setValue("project", record("pmas_project", "id", 500L, "name", "总部大楼"));

		JSONArray rows = new JSONArray();
		// The phone cell is empty, so the imported line should take the phone stored on user 1, as
		// the test class checks for the same case.
		rows.add(row("张三", "内部人员", "项目经理", "", "", "负责人"));
		// Users 2 and 3 share this name; only user 3 has phone 13800000003, so this row should
		// resolve to user 3 rather than user 2, who is already in the current team.
		rows.add(row("李四", "内部人员", "成员", "13800000003", "", ""));
		// An outside staff row; user 4 is linked to business partner 9 through the
		// bos_bizpartneruser record, so it lands in the outer entry.
		rows.add(row("王五", "外部人员", "成员", "13900000000", "W001", "监理"));
		// No bos_user with this name is saved, so this row fails matching and goes to the result
		// file instead of an entry.
		rows.add(row("赵六", "内部人员", "成员", "", "", ""));
		ImportProjTeamUtils.finishImport(rows, model, plugIn.getView(), FAIL_HEADER, FAIL_COLUMNKEY);

		for (DynamicObject entry : model.getEntryEntity("chteamentry")) {
			System.out.println("member: " + name(entry, "chmember") + ", role: " + name(entry, "chrole")
					+ ", department: " + name(entry, "chorg") + ", company: " + name(entry, "chcompany")
					+ ", phone: " + entry.getString("chtelno") + ", note: " + entry.getString("chnote"));
		}
		for (DynamicObject entry : model.getEntryEntity("chteamouterentry")) {
			System.out.println("outer staff: " + name(entry, "outchpartner") + ", partner: " + name(entry, "outchbizpartner")
					+ ", role: " + name(entry, "outchroleobj") + ", phone: " + entry.getString("outchtelno"));
		}
	}

	/** 用户、角色、组织、当前团队和商务伙伴用户 */
	private static void saveData() {
		DynamicObject company = record("bos_org", "id", 100L, "name", "华东公司", "number", "C01", "iscompany", true);
		DynamicObject dept = record("bos_org", "id", 101L, "name", "工程部", "number", "C01-01", "parent", company);
		DynamicObject zhang = record("bos_user", "id", 1L, "name", "张三", "number", "E001", "phone", "13800000001", "enable", "1", "org", dept);
		DynamicObject li2 = record("bos_user", "id", 2L, "name", "李四", "number", "E002", "phone", "13800000002", "enable", "1", "org", dept);
		DynamicObject li3 = record("bos_user", "id", 3L, "name", "李四", "number", "E003", "phone", "13800000003", "enable", "1", "org", dept);
		DynamicObject wang = record("bos_user", "id", 4L, "name", "王五", "number", "W001", "phone", "13900000000", "enable", "1");
		DynamicObject member = record("perm_role", "id", "R01", "name", "成员");
		BusinessDataServiceHelper.save(company, dept, zhang, li2, li3, wang, member,
				record("perm_role", "id", "R02", "name", "项目经理"),
				record("pmas_nowteam", "id", 1L, "project", 500L, "member", li2, "role", member),
				record("bos_bizpartneruser", "id", 1L, "user", wang, "bizpartner", record("bd_bizpartner", "id", 9L, "name", "建安监理")));
	}

	/**
	 * keyValues alternate field name and value; an odd count throws ArrayIndexOutOfBoundsException
	 * on the last key.
	 */
	private static DynamicObject record(String entity, Object... keyValues) {
		DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
		for (int i = 0; i < keyValues.length; i += 2) {
			obj.set((String) keyValues[i], keyValues[i + 1]);
		}
		return obj;
	}

	/** 导入的一行，每格带列名 */
	private static JSONArray row(String... values) {
		JSONArray row = new JSONArray();
		for (int i = 0; i < values.length; i++) {
			JSONObject cell = new JSONObject();
			cell.put("columnKey", FAIL_COLUMNKEY[i]);
			// The trailing asterisk matters: when a required cell is empty, the failure text drops
			// the last character of the column name, so "人员*" is reported as 人员.
			cell.put("columnName", FAIL_HEADER[i] + "*");
			cell.put("cellValue", values[i]);
			row.add(cell);
		}
		return row;
	}

	/**
	 * Returns null rather than throwing when a reference field was never set, so the print loops
	 * show "null" for a missing org or company.
	 */
	private static String name(DynamicObject entry, String key) {
		DynamicObject obj = entry.getDynamicObject(key);
		return obj == null ? null : obj.getString("name");
	}
}
