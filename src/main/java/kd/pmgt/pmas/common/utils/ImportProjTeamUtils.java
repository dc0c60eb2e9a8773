/*
 * Imports team-member rows from a parsed spreadsheet into the team entry grids of project forms.
 * The input is a JSONArray of rows, and each row is a JSONArray of cells holding columnKey,
 * columnName and cellValue. matchUserRole resolves each row's member name to a bos_user id, using
 * telno and then empnum to pick among users who share a name, and it maps role names to perm_role
 * ids. It also sets outer-staff rows aside and gathers failed rows together with a failmsg. Each
 * finishImport* method runs it, fills outer staff through its own fillOutStaffEntry* method,
 * filters and completes rows, rewrites the internal grid and offers failed rows as a downloadable
 * Excel file.
 */
package kd.pmgt.pmas.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Has only static members. The only mutable state is mustFillColumnList, which is shared by every
 * import that runs in the same JVM.
 */
public class ImportProjTeamUtils {
	// 人员类型字段名称
	private static final String STAFF_TYPE_KEY = "stafftype";
	// 用户F7
	private static final String USERF7FORMID = "bos_usertreelistf7";
	// 回调KEY
	private static final String BACK_USERF7 = "back_userf7";
	// 人员字段名称
	private static final String MEMBER = "member";
	// 角色字段名称
	private static final String ROLE = "role";
	// 分录名称
	private static final String ENTRY = "entry";
	//必填字段
	private static List<String> mustFillColumnList=null;

	/**
	 * Loads the localized label that marks an outer-staff row. isOutStaffType compares a row's
	 * stafftype cell with this text exactly, so the import file must carry the same string for
	 * such rows to count as outer staff.
	 */
	private static String getOutStaffType(){
		return ResManager.loadKDString("外部人员", "ImportProjTeamUtils_0", "pmgt-pmas-common");
	}

	static{
		// The field initializer has already set the list to null when this block runs, and the
		// block runs once at class load. The check therefore always passes, and the list ends up
		// as [member, stafftype], mutable and shared.
		if(mustFillColumnList==null){
			mustFillColumnList = new ArrayList<>();
			mustFillColumnList.add(MEMBER);
			mustFillColumnList.add(STAFF_TYPE_KEY);
		}
	}

	/**
	 * 人员多选F7页面
	 */
	public static void openUserMultiSelectPage(AbstractBillPlugIn plugIn) {
		// Passing true builds a multi-select list over bos_user, and the form id is then swapped
		// to the tree-list F7. The calling plug-in receives the chosen users in its close callback
		// under the action id back_userf7.
		ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_user", true);
		parameter.setFormId(USERF7FORMID);
		parameter.setCloseCallBack(new CloseCallBack(plugIn, BACK_USERF7));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		plugIn.getView().showForm(parameter);
	}

	/**
	 * 打开导入弹窗
	 */
	public static void openImportExcelPage( AbstractBillPlugIn plugIn, String formId, Map<String,Object>  params, String closeCallbackKey) {
		// Every entry of params is copied into the dialog's custom params so the import form can
		// read them. A null params map throws at the loop.
		FormShowParameter importExcelFormParameter = new FormShowParameter();
		importExcelFormParameter.setFormId(formId);
		Map<String,Object> customParams = importExcelFormParameter.getCustomParams();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			customParams.put(entry.getKey(), entry.getValue());
		}
		importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
		// closeCallbackKey is the action id under which the plug-in's close callback receives the
		// dialog result. Callers pass distinct keys to tell their dialogs apart.
		importExcelFormParameter.setCloseCallBack(new CloseCallBack(plugIn, closeCallbackKey));
		plugIn.getView().showForm(importExcelFormParameter);
	}

	/**
	 * 人员与角色匹配 返回{@link Map<String,Object>}
	 * 				    matchedList		    匹配成功的人
	 *     		        matchFailedList 匹配失败的人
	 * 					matchedUserIds      匹配成功的人员id
	 * 					idPhones            根据人员Id存储手机号
	 * 					outerStaffs 		外部人员
	 */
	public static Map<String,Object> matchUserRole(JSONArray jsonArray) {
		// The first pass only collects the non-empty member names, so that all candidate users
		// load in one query instead of one query per row.
		List<String> nameList = new ArrayList<>(jsonArray.size());
		for (Object jsonObject : jsonArray) {
			JSONArray jsonRowArray = (JSONArray) jsonObject;
			for (Object field : jsonRowArray) {
				JSONObject fieldObj = (JSONObject) field;
				String columnKey = fieldObj.getString("columnKey");
				String value = fieldObj.getString("cellValue");
				if(StringUtils.equals(MEMBER, columnKey) && StringUtils.isNotEmpty(value)){
					nameList.add(value);
				}
			}
		}
		// 按人员名称查询用户信息
		QFilter qFilter = new QFilter("name", "in", nameList);
		// 只查有名称的
		qFilter.and("name","is not null",null);
		// This load has no enable filter, and a name held by several users returns all of them.
		// Those several users are what drive the telno and empnum fallback further down.
		DynamicObject[] allUsers = BusinessDataServiceHelper.load("bos_user",
				"id,name,phone,number", new QFilter[]{qFilter});
		// 人员名称和Id集合的映射
		Map<String, ArrayList<Long>> userNameToIdsMap = new HashMap<>();
		// Groups user ids by name. For example, users 1 and 2 both named A give A→[1,2], and user
		// 3 named B gives B→[3]. A list longer than one marks a duplicate name.
		for (DynamicObject obj : allUsers) {
			String name = obj.getString("name");
			Long id = (Long) obj.getPkValue();
			ArrayList<Long> idList = userNameToIdsMap.get(name);
			if(idList == null){
				idList = new ArrayList<>();
				userNameToIdsMap.put(name, idList);
			}
			idList.add(id);
		}
		// 人员联系电话和Id的映射
		Map<String, Long> phoneToIdMap = new HashMap<>(16);
		Map<Long, String> idToPhoneMap = new HashMap<>(16);
		for (DynamicObject obj : allUsers) {
			String phone = obj.getString("phone");
			Long id = (Long) obj.getPkValue();
			phoneToIdMap.put(phone, id);
			idToPhoneMap.put(id, phone);
		}
		// 人员工号和Id的映射
		Map<String, Long> empNumToIdMap = new HashMap<>(16);
		for (DynamicObject obj : allUsers) {
			String number = obj.getString("number");
			Long id = (Long) obj.getPkValue();
			empNumToIdMap.put(number, id);
		}
		// 匹配成功的人员Id
		Set<Long> matchedUserIds = new HashSet<>();
		// 匹配成功的人
		List<Map<String, Object> > matchedList = new ArrayList<>();
		// 外部人员
		List<JSONArray> outerStaffList = new ArrayList<>();
		// 匹配失败的人
		JSONArray matchFailedList = new JSONArray();
		// The second pass decides each row's fate. It goes to matchedList if it is internal and
		// matched, to outerStaffList if it is outer and matched, and otherwise to matchFailedList.
		for (Object obj : jsonArray) {
			JSONArray jsonRowArray = (JSONArray) obj;
			// The outer-staff flag is computed from the whole row before the cell loop. The flag
			// does not depend on the order of the cells.
			boolean isOuterStaff = isOutStaffType(jsonRowArray);

			Long matchedUserId = null;
			// 同名人员的Id，联系电话和工号只在其中匹配
			List<Long> sameNameIds = Collections.emptyList();

			boolean isMatched = false;

			// Collects columnKey→cellValue for the cells read before any break. The later steps
			// read role, member, telno and note from this map, and matched rows never break, so
			// their maps are complete.
			HashMap<String, Object> objInfoMap = new HashMap<>();

			for (Object field : jsonRowArray) {
				JSONObject fieldJsonObj = (JSONObject) field;
				String columnKey = fieldJsonObj.getString("columnKey");
				String columnName = fieldJsonObj.getString("columnName");
				String value = fieldJsonObj.getString("cellValue");
				// The value is recorded before any check runs, so the map also carries cells that
				// were used only for matching.
				objInfoMap.put(columnKey, value);

                //判断必填字段为空
                if(getMustFillColumnList().contains(columnKey) && StringUtils.isBlank(value)){
                    isMatched = false;
					// The message uses the column name without its final character. A null or
					// empty columnName would throw here.
					String msg = String.format(ResManager.loadKDString("“%s”为空，导入失败。", "ImportProjTeamUtils_12", "pmgt-pmas-common"), columnName.substring(0,columnName.length()-1));
					String failColumnName = ResManager.loadKDString("导入失败提示", "ImportProjTeamUtils_2", "pmgt-pmas-common");
					JSONObject failMsg = new JSONObject();
					failMsg.put("columnKey", "failmsg");
					failMsg.put("columnName", failColumnName);
					failMsg.put("cellValue", msg);
					// The failure cell is appended to the caller's row array itself.
					// jsonArrayToJsonObject later turns it into a failmsg key on the exported row.
					jsonRowArray.add(failMsg);
					break;
                }
				if (MEMBER.equals(columnKey)) {
					// 根据人员名称判断
					ArrayList<Long> idList = userNameToIdsMap.get(value);
					if(idList != null && idList.size() == 1){
						// 匹配成功
						isMatched = true;
						matchedUserId = idList.get(0);
						continue;
					}else if(idList == null || idList.size() <= 1){
						String msg = String.format(ResManager.loadKDString("人员%s不存在。", "ImportProjTeamUtils_3", "pmgt-pmas-common"), value);
						String failColumnName = ResManager.loadKDString("导入失败提示", "ImportProjTeamUtils_2", "pmgt-pmas-common");
						JSONObject failMsg = new JSONObject();
						failMsg.put("columnKey", "failmsg");
						failMsg.put("columnName", failColumnName);
						failMsg.put("cellValue", msg);
						jsonRowArray.add(failMsg);
						break;
					}
					// 存在同名人员，继续根据联系电话和工号判断
					sameNameIds = idList;
				}
				// A matched row still records its remaining cells into objInfoMap but runs no
				// further checks.
				if (isMatched) {
					// 已匹配成功
					continue;
				}
				// A blank phone is skipped rather than failing, which leaves empnum as the
				// deciding column. phoneToIdMap holds every user loaded for any imported name, so a
				// phone or number counts only for a user sharing this row's name.
				if ("telno".equals(columnKey)) {
					// 根据人员联系方式判断
					if (StringUtils.isBlank(value) ) {
						// 联系方式为空，跳过
						continue;
					}
					// A phone counts only if its user shares the row's name. For example, if A has
					// ids [1,2] and the phone maps to 2, the row matches 2. If the phone maps to
					// 5, the row falls on to empnum.
					Long telnoUserId = phoneToIdMap.get(value);
					if (telnoUserId != null && sameNameIds.contains(telnoUserId)) {
						// 匹配成功
						isMatched = true;
						matchedUserId = telnoUserId;
						continue;
					}
				}
				if ("empnum".equals(columnKey)) {
					// 根据人员工号判断
					Long empNumUserId = empNumToIdMap.get(value);
					// Reached only while the row is still unmatched: a duplicate name whose phone
					// found nobody of that name, and whose number is blank or not of that name, fails
					// here. A row with neither telno nor empnum columns stays unmatched without a
					// failmsg cell.
					if (StringUtils.isBlank(value)  || empNumUserId == null || !sameNameIds.contains(empNumUserId)) {
						// 工号为空或者人员不存在，导入失败
						String msg=ResManager.loadKDString("存在同名人员，根据联系电话和工号依然无法识别，请检查。", "ImportProjTeamUtils_4", "pmgt-pmas-common");
						String failColumnName=ResManager.loadKDString("导入失败提示", "ImportProjTeamUtils_2", "pmgt-pmas-common");
						JSONObject failMsg=JSONObject.parseObject("{'columnKey':'failmsg','columnName':'" + failColumnName
								+ "','cellValue':'"+msg+"'}");
						jsonRowArray.add(failMsg);
						break;
					} else {
						// 匹配成功
						isMatched = true;
						matchedUserId = empNumUserId;
					}
				}
			}
			// Matched outer-staff rows are kept as raw cell arrays. They get no matchedUserId and
			// never enter matchedUserIds, so the role check and the existing-team check below
			// never see them.
			if (isMatched) {
				if(isOuterStaff){
					//外部人员，直接填入外部人员分录
					outerStaffList.add(jsonRowArray);
				}else{
					//内部人员
					objInfoMap.put("matchedUserId", matchedUserId);
					matchedList.add(objInfoMap);
					matchedUserIds.add(matchedUserId);
				}
			} else {
				// 匹配失败的放在另一个列表中
				JSONObject jsonObject = jsonArrayToJsonObject(jsonRowArray);
				matchFailedList.add(jsonObject);
			}
		}

		// All roles load, with no filter, so that each matched row's role name can be resolved in
		// memory.
		DynamicObjectCollection roles = QueryServiceHelper.query("perm_role", "id,name", new QFilter[0]);
		// 角色名称和id的映射
		Map<String, Object> roleNameToIdMap = new HashMap<>();
		// If two roles share a name, the later one wins.
		for (DynamicObject role : roles) {
			roleNameToIdMap.put(role.getString("name"),role.get("id"));
		}
		// 过滤不具备角色
		Iterator<Map<String, Object>> iterator = matchedList.iterator();
		while (iterator.hasNext()) {
			Map<String, Object> matchedMap = iterator.next();
			Long matchedUserId = (Long) matchedMap.get("matchedUserId");
			String roleName = (String) matchedMap.get("role");
			// A blank role keeps the row as matched with no matchedRoleId, and the finishImport
			// methods then write a null role value.
			if (StringUtils.isNotBlank(roleName)) {
				boolean isMatchedRole = false;
				if (roleNameToIdMap.containsKey(roleName)) {
					// 匹配角色Id
					isMatchedRole = true;
					matchedMap.put("matchedRoleId",roleNameToIdMap.get(roleName));
				}
				if (!isMatchedRole) {
					// 用户不具备角色，导入失败，会填写到导入结果文件中。剩余导入成功的记录将填入到分录中
					String memberName = (String) matchedMap.get("member");
					matchedMap.put("failmsg",String.format(ResManager.loadKDString("%1$s在系统中不具备%2$s角色。", "ImportProjTeamUtils_5", "pmgt-pmas-common"), memberName, roleName));
					// The user id is dropped before the failed row is converted. The export then
					// carries only the sheet columns plus failmsg.
					matchedMap.remove("matchedUserId");
					JSONObject failedJson = mapToJsonObject(matchedMap);
					matchFailedList.add(failedJson);

					// 从匹配成功的列表中移除
					iterator.remove();
					matchedUserIds.remove(matchedUserId);
				}
			}
		}
		// The caller casts each value back. matchedList is List<Map>, matchFailedList is
		// JSONArray, matchedUserIds is Set<Long>, idPhones is Map<Long,String> and outerStaffs is
		// List<JSONArray>.
		HashMap<String,Object> result = new HashMap<>();
		result.put("matchedList",matchedList);
		result.put("matchFailedList",matchFailedList);
		result.put("matchedUserIds",matchedUserIds);
		result.put("idPhones",idToPhoneMap);
		result.put("outerStaffs",outerStaffList);
		return result;
	}
	/**
	 * 判断是否为外部人员
	 */
	private static boolean isOutStaffType(JSONArray fieldArray){
		// Returns true on the first stafftype cell that equals the outer-staff label. A row with
		// no stafftype cell counts as internal.
		for (Object field : fieldArray) {
			JSONObject fieldObj = (JSONObject) field;
			String columnKey = fieldObj.getString("columnKey");
			String value = fieldObj.getString("cellValue");
			if(StringUtils.equals(STAFF_TYPE_KEY, columnKey) && StringUtils.equals(getOutStaffType(), value)){
				return true;
			}
		}
		return false;
	}
	/**
	 * 必填字段
	 */
	public static List<String> getMustFillColumn(){
		// Holds only member, unlike the shared list. finishImport, finishImportAdd and
		// finishImportApp pass this list to POIHelper.exportExcel, while finishImportTeam passes
		// getMustFillColumnList.
		return Collections.singletonList(MEMBER);
	}

	/**
	 * Returns the shared list itself, not a copy, so any change to it alters the required-column
	 * check inside matchUserRole for every later import.
	 */
	public static List<String> getMustFillColumnList() { return mustFillColumnList; }

	/** 将JSONArray转换为JSONObject */
	private static JSONObject jsonArrayToJsonObject(JSONArray jsonArray) {
		// Later cells with the same columnKey overwrite earlier ones. A failmsg cell added during
		// matching is appended last, so it ends up as the failmsg key.
		JSONObject object = new JSONObject();
		for (Object obj : jsonArray) {
			JSONObject fieldObj = (JSONObject) obj;
			String columnKey = fieldObj.getString("columnKey");
			String value = fieldObj.getString("cellValue");
			object.put(columnKey, value);
		}
		return object;
	}

	/** 将Map转换为JSONObject */
	public static JSONObject mapToJsonObject(Map<String,Object> map) {
		// Copies the top-level entries only, and the values are shared with the map.
		JSONObject object = new JSONObject();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			object.put(entry.getKey(), entry.getValue());
		}
		return object;
	}

	/**
	 * 判断人员角色在申请明细中是否唯一
	 */
	public static boolean isUserRoleUnique(AbstractBillPlugIn plugIn, int rowIndex, Map<String,String> paraMap) {
		// The field keys come from paraMap. The row at rowIndex is itself among the entries, so a
		// count above 1 means another row holds the same member and role pair.
		boolean isUnique = true;
		String pMember = paraMap.get("member");
		String pRole = paraMap.get("role");
		String pEntry = paraMap.get("entry");
		DynamicObject member = (DynamicObject) plugIn.getView().getModel().getValue(pMember, rowIndex);
		DynamicObject role = (DynamicObject) plugIn.getView().getModel().getValue(pRole, rowIndex);
		DynamicObjectCollection entries = plugIn.getView().getModel().getEntryEntity(pEntry);
		if (member != null) {
			// Entries whose member is empty compare the pk with null and are left out.
			List<DynamicObject> members = entries.stream()
					.filter(o -> member.getPkValue()
							.equals(o.getDynamicObject(pMember) == null ? null : o.getDynamicObject(pMember).getPkValue()))
					.collect(Collectors.toList());
			if (role != null) {
				// Counts entries with both this member and this role. For example, if rows 0 and 2
				// both hold user U1 with role R1 and rowIndex is 2, the count is 2 and the pair is
				// not unique.
				long count = members.stream()
						.filter(o -> role.getPkValue().equals(
								o.getDynamicObject(pRole) == null ? null : o.getDynamicObject(pRole).getPkValue()))
						.count();
				if (count > 1) {
					isUnique = false;
				}
			}
		}

		// This block counts the same member-and-role pairs from the role side, so it reaches the
		// same result as the block above when both values are set.
		if (role != null) {
			List<DynamicObject> roles = entries.stream()
					.filter(o -> role.getPkValue()
							.equals(o.getDynamicObject(pRole) == null ? null : o.getDynamicObject(pRole).getPkValue()))
					.collect(Collectors.toList());

			if (member != null) {
				long count = roles.stream()
						.filter(o -> member.getPkValue().equals(
								o.getDynamicObject(pMember) == null ? null : o.getDynamicObject(pMember).getPkValue()))
						.count();
				if (count > 1) {
					isUnique = false;
				}
			}
		}
		// isUnique is false only when both member and role are non-null, so the two getString
		// calls have objects to read. Clearing the role on this row undoes the duplicate pair.
		if (!isUnique) {
			plugIn.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s。角色：%2$s。已在申请明细中。", "ImportProjTeamUtils_13", "pmgt-pmas-common"), member.getString("name"), role.getString("name")));
			// 清除当前修改
			plugIn.getView().getModel().setValue(pRole, null, rowIndex);
		}
		return isUnique;
	}
	/**
	 * Replaces the chteamouterentry grid with one row per outer-staff import row. It resolves each
	 * partner through getUserInfoByNameOrNumber and each role by name.
	 */
	public static void fillOutStaffEntry(List<JSONArray> outerStaffList,IDataModel model, IFormView view){
		// Returning early leaves the existing outer-staff rows in place when the import had none.
		if(CollectionUtils.isEmpty(outerStaffList)){
			//如果外部人员为空，直接返回
			return;
		}
		//构建list<map> 方便后续填充
		List<Map<String, String>> outerStaffMapList = outerStaffList.stream()
				.map(lineFieldArray -> {
					Map<String, String> outerStaffMap = new HashMap<>(lineFieldArray.size());
					for (Object field : lineFieldArray) {
						JSONObject fieldObj = (JSONObject) field;
						String columnKey = fieldObj.getString("columnKey");
						String value = fieldObj.getString("cellValue");
						outerStaffMap.put(columnKey, value);
					}
					return outerStaffMap;
				}).collect(Collectors.toList());

		if(CollectionUtils.isEmpty(outerStaffMapList)){
			return ;
		}
		//构建用户新name list
		List<String> memberList=new ArrayList<>();
		for (Map<String, String> staffMap : outerStaffMapList) {
			if(staffMap.containsKey(MEMBER)){
				memberList.add(staffMap.get(MEMBER));
			}
		}
		// This load keeps enabled users only, unlike the load in matchUserRole. A row whose user
		// is disabled therefore gets a null partner and no bizpartner.
		List<DynamicObject> userInfoList = getUserInfoListByName(memberList);
		//构建角色新name list
		List<String> roleList=new ArrayList<>();
		for (Map<String, String> staffMap : outerStaffMapList) {
			if(staffMap.containsKey(ROLE)){
				roleList.add(staffMap.get(ROLE));
			}
		}
		Map<String, DynamicObject> roleInfoMap = getRoleInfoByName(roleList);
		//填充外部人员分录
		//先模型初始化
		model.deleteEntryData("chteamouterentry");
		// The setValue calls between beginInit and endInit run in init mode, so field-change logic
		// does not fire for each cell. updateView afterwards redraws the grid.
		model.beginInit();
		for (Map<String, String> member : outerStaffMapList) {
			int rowIndex = model.createNewEntryRow("chteamouterentry");
			// Each row is resolved by its member name and its empnum. The telno cell is not used
			// here.
			DynamicObject partner = getUserInfoByNameOrNumber(userInfoList, member.get(MEMBER), member.get("empnum"));
			model.setValue("outchpartner", partner, rowIndex);
			if (partner != null) {
				// Each partner costs one bos_bizpartneruser query.
				model.setValue("outchbizpartner", getBizPartner(partner.getPkValue()), rowIndex);
			}
			// A role name that is unknown or missing yields null through the map.
			model.setValue("outchroleobj", roleInfoMap.get(member.get(ROLE)), rowIndex);
			model.setValue("outchtelno", member.get("telno"), rowIndex);
			model.setValue("outchnote", member.get("note"), rowIndex);
		}
		model.endInit();
		//刷新视图
		view.updateView("chteamouterentry");
	}

	/**
	 * 完成导入分录的填充
	 * @param jsonArray 导入的原始JSONArray
	 */
	public static void finishImport(JSONArray jsonArray, IDataModel model, IFormView view, String[] failHeader, String[] failColumnkey) {
		// An empty import shows a tip and returns before any grid is touched.
		if(jsonArray==null||jsonArray.isEmpty()){
			view.showTipNotification(ResManager.loadKDString("导入内容为空。请检查模板是否匹配或者导入文件的内容是否为空。", "ImportProjTeamUtils_14", "pmgt-pmas-common"));
			return;
		}
		Map<String, Object> resultMap = matchUserRole(jsonArray);
		List<Map<String, Object> > matchedList = (List<Map<String, Object>>) resultMap.get("matchedList");
		JSONArray matchFailedList = (JSONArray) resultMap.get("matchFailedList");
		Set<Long> matchedUserIds = (Set<Long>) resultMap.get("matchedUserIds");
		Map<Long,String> idPhones = (Map<Long, String>) resultMap.get("idPhones");
		List<JSONArray> outerStaffList = (List<JSONArray>) resultMap.get("outerStaffs");
		//填充外部人员分录
		fillOutStaffEntry(outerStaffList,model,view);
		// 当前团队已有成员
		DynamicObject projObj = (DynamicObject) model.getValue("project");
		QFilter filter = new QFilter("project", "=", projObj.getPkValue());
		filter.and("member", "in", matchedUserIds);
		DynamicObjectCollection projNowMember = QueryServiceHelper.query("pmas_nowteam", "member,role", new QFilter[]{filter});
		// Groups the project's current team rows by member id. For example, user 10 holding roles
		// R1 and R2 gives 10→[row(10,R1), row(10,R2)].
		Map<Long, List<DynamicObject>> memberRoles = projNowMember.stream().collect(Collectors.groupingBy(o -> o.getLong("member")));
		Iterator<Map<String, Object>> iterator = matchedList.iterator();
		while (iterator.hasNext()) {
			Map<String, Object> entry = iterator.next();
			Long matchedUserId = (Long) entry.get("matchedUserId");
			String matchedRoleId = (String) entry.get("matchedRoleId");
			String memberName = (String) entry.get("member");
			String roleName = (String) entry.get("role");
			String telno = (String) entry.get("telno");
			// 过滤已经存在团队中的人员及角色
			List<DynamicObject> roles = memberRoles.get(matchedUserId);
			boolean isExists = false;
			if(roles != null){
				for (DynamicObject role : roles) {
					// A pair already in the team fails the row. For example, if user 10 holds R1
					// and the import also gives 10 with R1, the row moves to the failures.
					// Importing 10 with R3 passes.
					String roleId = role.get("role").toString();
					if(StringUtils.isNotBlank(matchedRoleId) && matchedRoleId.equals(roleId)){
						isExists = true;
						entry.put("failmsg", String.format(ResManager.loadKDString("姓名：%1$s，角色：%2$s，已存在于该项目团队中，无法导入。", "ImportProjTeamUtils_15", "pmgt-pmas-common"), memberName, roleName));
						// 从匹配成功的列表中移除
						entry.remove("matchedRoleId");
						JSONObject failObj = mapToJsonObject(entry);
						matchFailedList.add(failObj);
						iterator.remove();
						break;
					}
				}
			}
			// A kept row with a blank phone takes the phone of the matched user from idPhones.
			if(!isExists && StringUtils.isBlank(telno)){
				String phone = idPhones.get(matchedUserId);
				entry.put("telno", phone);
			}
		}
		// 将匹配成功的人员信息写入到分录中
		int successCount = matchedList.size();
		if (successCount > 0) {
			// 清空原有分录数据
			model.deleteEntryData("chteamentry");
			model.beginInit();
			for (Map<String, Object> member : matchedList) {
				int rowIndex = model.createNewEntryRow("chteamentry");
				model.setValue("chmember", member.get("matchedUserId"), rowIndex);
				model.setValue("chrole", member.get("matchedRoleId"), rowIndex);
				// 内部人员，获取所属公司和部门
				long orgId = UserServiceHelper.getUserMainOrgId((Long) member.get("matchedUserId"));
				DynamicObject mainOrg = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "id,name,number");
				if(mainOrg != null){
					// 所属部门
					model.setValue("chorg",mainOrg, rowIndex);
					// 通过使用部门找到所属公司
					DynamicObject superOrg = OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue());
					if (superOrg != null) {
						// 所属公司
						model.setValue("chcompany",superOrg, rowIndex);
					}
				}
				model.setValue("chtelno", member.get("telno"), rowIndex);
				model.setValue("chnote", member.get("note"), rowIndex);

			}
			model.endInit();
			// 刷新人员明细
			view.updateView("chteamentry");
		}
		// 暴露导出文件接口
		int failCount = matchFailedList.size();
		if (failCount > 0) {
			// 有导入失败的人，将失败的人及原因导出到excel中
			String fileName = ResManager.loadKDString("导入结果", "ImportProjTeamUtils_9", "pmgt-pmas-common");
			String sheetName = ResManager.loadKDString("导入结果", "ImportProjTeamUtils_9", "pmgt-pmas-common");
			// 将excel下载连接传给前端，前端打开下载页面
			String exportUrl = POIHelper.exportExcel(fileName, sheetName, failHeader, failColumnkey, getMustFillColumn(), matchFailedList);
			view.download(exportUrl);
			// Outer rows are added to the success count. For example, 3 internal rows, 2 outer
			// rows and 1 failure report 5 and 1.
			view.showSuccessNotification(String.format(ResManager.loadKDString("导入成功%1$s行，导入失败%2$s行，请检查《导入结果.xls》。", "ImportProjTeamUtils_10", "pmgt-pmas-common"), successCount+outerStaffList.size(), failCount),3000);
		} else {
			view.showSuccessNotification(ResManager.loadKDString("导入成功。", "ImportProjTeamUtils_11", "pmgt-pmas-common"));
		}
	}
	/**
	 * Follows the same steps as finishImport but targets tmemberentry and outtmemberentry. Each
	 * row is also flagged isoriginal, and the org lookup is guarded by a null user-id check.
	 */
	public static void finishImportAdd(JSONArray jsonArray, IDataModel model, IFormView view, String[] failHeader, String[] failColumnkey) {
		if(jsonArray==null||jsonArray.isEmpty()){
			view.showTipNotification(ResManager.loadKDString("导入内容为空。请检查模板是否匹配或者导入文件的内容是否为空。", "ImportProjTeamUtils_14", "pmgt-pmas-common"));
			return;
		}
		Map<String, Object> resultMap = matchUserRole(jsonArray);
		List<Map<String, Object> > matchedList = (List<Map<String, Object>>) resultMap.get("matchedList");
		JSONArray matchFailedList = (JSONArray) resultMap.get("matchFailedList");
		Set<Long> matchedUserIds = (Set<Long>) resultMap.get("matchedUserIds");
		Map<Long,String> idPhones = (Map<Long, String>) resultMap.get("idPhones");
		List<JSONArray> outerStaffList = (List<JSONArray>) resultMap.get("outerStaffs");
		//填充外部人员分录
		fillOutStaffEntryAdd(outerStaffList,model,view);
		// 当前团队已有成员
		DynamicObject projObj = (DynamicObject) model.getValue("project");
		// As in finishImport, the project field must be set before this lookup.
		QFilter filter = new QFilter("project", "=", projObj.getPkValue());
		filter.and("member", "in", matchedUserIds);
		DynamicObjectCollection projNowMember = QueryServiceHelper.query("pmas_nowteam", "member,role", new QFilter[]{filter});
		Map<Long, List<DynamicObject>> memberRoles = projNowMember.stream().collect(Collectors.groupingBy(o -> o.getLong("member")));
		Iterator<Map<String, Object>> iterator = matchedList.iterator();
		while (iterator.hasNext()) {
			Map<String, Object> entry = iterator.next();
			Long matchedUserId = (Long) entry.get("matchedUserId");
			String matchedRoleId = (String) entry.get("matchedRoleId");
			String memberName = (String) entry.get("member");
			String roleName = (String) entry.get("role");
			String telno = (String) entry.get("telno");
			// 过滤已经存在团队中的人员及角色
			List<DynamicObject> roles = memberRoles.get(matchedUserId);
			boolean isExists = false;
			if(roles != null){
				for (DynamicObject role : roles) {
					String roleId = role.get("role").toString();
					if(StringUtils.isNotBlank(matchedRoleId) && matchedRoleId.equals(roleId)){
						isExists = true;
						entry.put("failmsg", String.format(ResManager.loadKDString("姓名：%1$s，角色：%2$s，已存在于该项目团队中，无法导入。", "ImportProjTeamUtils_15", "pmgt-pmas-common"), memberName, roleName));
						// 从匹配成功的列表中移除
						entry.remove("matchedRoleId");
						JSONObject failObj = mapToJsonObject(entry);
						matchFailedList.add(failObj);
						iterator.remove();
						break;
					}
				}
			}
			if(!isExists && StringUtils.isBlank(telno)){
				String phone = idPhones.get(matchedUserId);
				entry.put("telno", phone);
			}

		}
		// 将匹配成功的人员信息写入到分录中
		int successCount = matchedList.size();
		if (successCount > 0) {
			// 清空原有分录数据
			model.deleteEntryData("tmemberentry");
			model.beginInit();
			for (Map<String, Object> member : matchedList) {
				int rowIndex = model.createNewEntryRow("tmemberentry");
				model.setValue("member", member.get("matchedUserId"), rowIndex);
				model.setValue("role", member.get("matchedRoleId"), rowIndex);
				// Marks each imported member row as original.
				model.setValue("isoriginal", Boolean.TRUE, rowIndex);
				model.setValue("telno", member.get("telno"), rowIndex);
				model.setValue("note", member.get("note"), rowIndex);
				if(member.get("matchedUserId")!=null)  {
					// 内部人员，获取所属公司和部门
					long orgId = UserServiceHelper.getUserMainOrgId((Long) member.get("matchedUserId"));
					DynamicObject mainOrg = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "id,name,number");
					if (mainOrg != null) {
						// 所属部门
						model.setValue("insideorg", mainOrg, rowIndex);
						// 通过使用部门找到所属公司
						DynamicObject superOrg = OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue());
						if (superOrg != null) {
							// 所属公司
							model.setValue("insidecompany", superOrg, rowIndex);
						}
					}
				}

			}
			model.endInit();
			// 刷新人员明细
			view.updateView("tmemberentry");
		}
		// 暴露导出文件接口
		int failCount = matchFailedList.size();
		if (failCount > 0) {
			// 有导入失败的人，将失败的人及原因导出到excel中
			String fileName = ResManager.loadKDString("导入结果", "ImportProjTeamUtils_9", "pmgt-pmas-common");
			String sheetName = ResManager.loadKDString("导入结果", "ImportProjTeamUtils_9", "pmgt-pmas-common");
			// 将excel下载连接传给前端，前端打开下载页面
			String exportUrl = POIHelper.exportExcel(fileName, sheetName, failHeader, failColumnkey, getMustFillColumn(), matchFailedList);
			view.download(exportUrl);
			// The reported success count includes the outer rows written by fillOutStaffEntryAdd.
			view.showSuccessNotification(String.format(ResManager.loadKDString("导入成功%1$s行，导入失败%2$s行，请检查《导入结果.xls》。", "ImportProjTeamUtils_10", "pmgt-pmas-common"), successCount+outerStaffList.size(), failCount),3000);
		} else {
			view.showSuccessNotification(ResManager.loadKDString("导入成功。", "ImportProjTeamUtils_11", "pmgt-pmas-common"));
		}
	}

	/**
	 * Same procedure as fillOutStaffEntry, but it fills outtmemberentry with its own field keys.
	 */
	public static void fillOutStaffEntryAdd(List<JSONArray> outerStaffList,IDataModel model, IFormView view){
		if(CollectionUtils.isEmpty(outerStaffList)){
			//如果外部人员为空，直接返回
			return;
		}
		//构建list<map> 方便后续填充
		List<Map<String, String>> outerStaffMapList = outerStaffList.stream()
				.map(lineFieldArray -> {
					Map<String, String> outerStaffMap = new HashMap<>(lineFieldArray.size());
					for (Object field : lineFieldArray) {
						JSONObject fieldObj = (JSONObject) field;
						String columnKey = fieldObj.getString("columnKey");
						String value = fieldObj.getString("cellValue");
						outerStaffMap.put(columnKey, value);
					}
					return outerStaffMap;
				}).collect(Collectors.toList());

		if(CollectionUtils.isEmpty(outerStaffMapList)){
			return ;
		}
		//构建用户新name list
		List<String> memberList=new ArrayList<>();
		for (Map<String, String> staffMap : outerStaffMapList) {
			if(staffMap.containsKey(MEMBER)){
				memberList.add(staffMap.get(MEMBER));
			}
		}
		List<DynamicObject> userInfoList = getUserInfoListByName(memberList);
		//构建角色新name list
		List<String> roleList=new ArrayList<>();
		for (Map<String, String> staffMap : outerStaffMapList) {
			if(staffMap.containsKey(ROLE)){
				roleList.add(staffMap.get(ROLE));
			}
		}
		Map<String, DynamicObject> roleInfoMap = getRoleInfoByName(roleList);
		//填充外部人员分录
		//先模型初始化
		model.deleteEntryData("outtmemberentry");
		model.beginInit();
		for (Map<String, String> member : outerStaffMapList) {
			int rowIndex = model.createNewEntryRow("outtmemberentry");
			DynamicObject partner = getUserInfoByNameOrNumber(userInfoList, member.get(MEMBER), member.get("empnum"));
			model.setValue("outpartner", partner, rowIndex);
			if (partner != null) {
				model.setValue("outbizparter", getBizPartner(partner.getPkValue()), rowIndex);
			}
			model.setValue("outroleobj", roleInfoMap.get(member.get(ROLE)), rowIndex);
			model.setValue("outtelno", member.get("telno"), rowIndex);
			model.setValue("outnote", member.get("note"), rowIndex);
		}
		model.endInit();
		//刷新视图
		view.updateView("outtmemberentry");
	}
	/**
	 * Same procedure as fillOutStaffEntry, but it fills teamouterstaffentity with its own field
	 * keys.
	 */
	public static void fillOutStaffEntryApp(List<JSONArray> outerStaffList,IDataModel model, IFormView view){
		if(CollectionUtils.isEmpty(outerStaffList)){
			//如果外部人员为空，直接返回
			return;
		}
		//构建list<map> 方便后续填充
		List<Map<String, String>> outerStaffMapList = outerStaffList.stream()
				.map(lineFieldArray -> {
					Map<String, String> outerStaffMap = new HashMap<>(lineFieldArray.size());
					for (Object field : lineFieldArray) {
						JSONObject fieldObj = (JSONObject) field;
						String columnKey = fieldObj.getString("columnKey");
						String value = fieldObj.getString("cellValue");
						outerStaffMap.put(columnKey, value);
					}
					return outerStaffMap;
				}).collect(Collectors.toList());

		if(CollectionUtils.isEmpty(outerStaffMapList)){
			return ;
		}
		//构建用户新name list
		List<String> memberList=new ArrayList<>();
		for (Map<String, String> staffMap : outerStaffMapList) {
			if(staffMap.containsKey(MEMBER)){
				memberList.add(staffMap.get(MEMBER));
			}
		}
		List<DynamicObject> userInfoList = getUserInfoListByName(memberList);
		//构建角色新name list
		List<String> roleList=new ArrayList<>();
		for (Map<String, String> staffMap : outerStaffMapList) {
			if(staffMap.containsKey(ROLE)){
				roleList.add(staffMap.get(ROLE));
			}
		}
		Map<String, DynamicObject> roleInfoMap = getRoleInfoByName(roleList);
		//填充外部人员分录
		//先模型初始化
		model.deleteEntryData("teamouterstaffentity");
		model.beginInit();
		for (Map<String, String> member : outerStaffMapList) {
			int rowIndex = model.createNewEntryRow("teamouterstaffentity");
			DynamicObject partner = getUserInfoByNameOrNumber(userInfoList, member.get(MEMBER), member.get("empnum"));
			model.setValue("outteampartner", partner, rowIndex);
			if (partner != null) {
				model.setValue("outbizpartner", getBizPartner(partner.getPkValue()), rowIndex);
			}
			model.setValue("outroleobj", roleInfoMap.get(member.get(ROLE)), rowIndex);
			model.setValue("outerteamtelno", member.get("telno"), rowIndex);
			model.setValue("outerteamdescription", member.get("note"), rowIndex);
		}
		model.endInit();
		//刷新视图
		view.updateView("teamouterstaffentity");
	}
	/**
	 * Unlike finishImport, this variant reads no project and has no existing-team check. Every row
	 * matched by matchUserRole reaches proappteamentity.
	 */
	public static void finishImportApp(JSONArray jsonArray, IDataModel model, IFormView view, String[] failHeader, String[] failColumnkey) {
		if(jsonArray==null||jsonArray.isEmpty()){
			view.showTipNotification(ResManager.loadKDString("导入内容为空。请检查模板是否匹配或者导入文件的内容是否为空。", "ImportProjTeamUtils_14", "pmgt-pmas-common"));
			return;
		}
		Map<String, Object> resultMap = matchUserRole(jsonArray);
		List<Map<String, Object> > matchedList = (List<Map<String, Object>>) resultMap.get("matchedList");
		JSONArray matchFailedList = (JSONArray) resultMap.get("matchFailedList");
		Set<Long> matchedUserIds = (Set<Long>) resultMap.get("matchedUserIds");
		Map<Long,String> idPhones = (Map<Long, String>) resultMap.get("idPhones");
		List<JSONArray> outerStaffList = (List<JSONArray>) resultMap.get("outerStaffs");
		//填充外部人员分录
		fillOutStaffEntryApp(outerStaffList,model,view);
		// The only per-row step left is filling a blank phone from the matched user's record.
		Iterator<Map<String, Object>> iterator = matchedList.iterator();
		while (iterator.hasNext()) {
			Map<String, Object> entry = iterator.next();
			Long matchedUserId = (Long) entry.get("matchedUserId");
			String telno = (String) entry.get("telno");
			// 未填联系电话时取用户的联系电话
			if(StringUtils.isBlank(telno)){
				String phone = idPhones.get(matchedUserId);
				entry.put("telno", phone);
			}

		}
		// 将匹配成功的人员信息写入到分录中
		int successCount = matchedList.size();
		if (successCount > 0) {
			// 清空原有分录数据
			model.deleteEntryData("proappteamentity");
			model.beginInit();
			for (Map<String, Object> member : matchedList) {
				int rowIndex = model.createNewEntryRow("proappteamentity");
				model.setValue("teamuser", member.get("matchedUserId"), rowIndex);
				model.setValue("teamrole", member.get("matchedRoleId"), rowIndex);
				model.setValue("teamtelno", member.get("telno"), rowIndex);
				model.setValue("teamdescription", member.get("note"), rowIndex);
				if(member.get("matchedUserId")!=null)  {
					// 内部人员，获取所属公司和部门
					long orgId = UserServiceHelper.getUserMainOrgId((Long) member.get("matchedUserId"));
					DynamicObject mainOrg = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "id,name,number");
					if (mainOrg != null) {
						// 所属部门
						model.setValue("teamorg", mainOrg, rowIndex);
						// 通过使用部门找到所属公司
						DynamicObject superOrg = OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue());
						if (superOrg != null) {
							// 所属公司
							model.setValue("teamcompany", superOrg, rowIndex);
						}
					}
				}
			}
			model.endInit();
			//刷新团队分录
			view.updateView("proappteamentity");
		}
		// 暴露导出文件接口
		int failCount = matchFailedList.size();
		if (failCount > 0) {
			// 有导入失败的人，将失败的人及原因导出到excel中
			String fileName = ResManager.loadKDString("导入结果", "ImportProjTeamUtils_9", "pmgt-pmas-common");
			String sheetName = ResManager.loadKDString("导入结果", "ImportProjTeamUtils_9", "pmgt-pmas-common");
			// 将excel下载连接传给前端，前端打开下载页面
			String exportUrl = POIHelper.exportExcel(fileName, sheetName, failHeader, failColumnkey, getMustFillColumn(), matchFailedList);
			view.download(exportUrl);
			// The reported success count includes the outer rows written by fillOutStaffEntryApp.
			view.showSuccessNotification(String.format(ResManager.loadKDString("导入成功%1$s行，导入失败%2$s行，请检查《导入结果.xls》。", "ImportProjTeamUtils_10", "pmgt-pmas-common"), successCount+outerStaffList.size(), failCount),3000);
		} else {
			view.showSuccessNotification(ResManager.loadKDString("导入成功。", "ImportProjTeamUtils_11", "pmgt-pmas-common"));
		}
	}
	/**
	 * Same procedure as fillOutStaffEntry, but it fills outerteamentry with its own field keys.
	 */
	public static void fillOutStaffEntryTeam(List<JSONArray> outerStaffList,IDataModel model, IFormView view){
		if(CollectionUtils.isEmpty(outerStaffList)){
			//如果外部人员为空，直接返回
			return;
		}
		//构建list<map> 方便后续填充
		List<Map<String, String>> outerStaffMapList = outerStaffList.stream()
				.map(lineFieldArray -> {
					Map<String, String> outerStaffMap = new HashMap<>(lineFieldArray.size());
					for (Object field : lineFieldArray) {
						JSONObject fieldObj = (JSONObject) field;
						String columnKey = fieldObj.getString("columnKey");
						String value = fieldObj.getString("cellValue");
						outerStaffMap.put(columnKey, value);
					}
					return outerStaffMap;
				}).collect(Collectors.toList());

		if(CollectionUtils.isEmpty(outerStaffMapList)){
			return ;
		}
		//构建用户新name list
		List<String> memberList=new ArrayList<>();
		for (Map<String, String> staffMap : outerStaffMapList) {
			if(staffMap.containsKey(MEMBER)){
				memberList.add(staffMap.get(MEMBER));
			}
		}
		List<DynamicObject> userInfoList = getUserInfoListByName(memberList);
		//构建角色新name list
		List<String> roleList=new ArrayList<>();
		for (Map<String, String> staffMap : outerStaffMapList) {
			if(staffMap.containsKey(ROLE)){
				roleList.add(staffMap.get(ROLE));
			}
		}
		Map<String, DynamicObject> roleInfoMap = getRoleInfoByName(roleList);
		//填充外部人员分录
		//先模型初始化
		model.deleteEntryData("outerteamentry");
		model.beginInit();
		for (Map<String, String> member : outerStaffMapList) {
			int rowIndex = model.createNewEntryRow("outerteamentry");
			DynamicObject partner = getUserInfoByNameOrNumber(userInfoList, member.get(MEMBER), member.get("empnum"));
			model.setValue("outpartner", partner, rowIndex);
			if (partner != null) {
				model.setValue("outbizpartner", getBizPartner(partner.getPkValue()), rowIndex);
			}
			model.setValue("outroleobj", roleInfoMap.get(member.get(ROLE)), rowIndex);
			model.setValue("outerteamtelno", member.get("telno"), rowIndex);
			model.setValue("outerteamdescription", member.get("note"), rowIndex);
		}
		model.endInit();
		//刷新视图
		view.updateView("outerteamentry");
	}
	/**
	 * Same steps as finishImport, but it targets teamentry and outerteamentry. It exports with the
	 * shared required-column list and reports partial success through a tip notification.
	 */
	public static void finishImportTeam(JSONArray jsonArray, IDataModel model, IFormView view, String[] failHeader, String[] failColumnkey) {
		if(jsonArray==null||jsonArray.isEmpty()){
			view.showTipNotification(ResManager.loadKDString("导入内容为空。请检查模板是否匹配或者导入文件的内容是否为空。", "ImportProjTeamUtils_14", "pmgt-pmas-common"));
			return;
		}
		Map<String, Object> resultMap = matchUserRole(jsonArray);
		List<Map<String, Object> > matchedList = (List<Map<String, Object>>) resultMap.get("matchedList");
		JSONArray matchFailedList = (JSONArray) resultMap.get("matchFailedList");
		Set<Long> matchedUserIds = (Set<Long>) resultMap.get("matchedUserIds");
		Map<Long,String> idPhones = (Map<Long, String>) resultMap.get("idPhones");

		List<JSONArray> outerStaffList = (List<JSONArray>) resultMap.get("outerStaffs");
		//填充外部人员分录
		fillOutStaffEntryTeam(outerStaffList,model,view);
		// 当前项目团队已有成员
		DynamicObject projObj = (DynamicObject) model.getValue("project");
		QFilter filter = new QFilter("project", "=", projObj.getPkValue());
		filter.and("member", "in", matchedUserIds);
		DynamicObjectCollection projNowMember = QueryServiceHelper.query("pmas_nowteam", "member,role", new QFilter[]{filter});
		Map<Long, List<DynamicObject>> memberRoles = projNowMember.stream().collect(Collectors.groupingBy(o -> o.getLong("member")));
		Iterator<Map<String, Object>> iterator = matchedList.iterator();
		while (iterator.hasNext()) {
			Map<String, Object> matchedMap = iterator.next();
			Long matchedUserId = (Long) matchedMap.get("matchedUserId");
			String matchedRoleId = (String) matchedMap.get("matchedRoleId");
			String memberName = (String) matchedMap.get("member");
			String roleName = (String) matchedMap.get("role");
			String telno = (String) matchedMap.get("telno");
			// 过滤已经存在团队中的人员及角色
			List<DynamicObject> roles = memberRoles.get(matchedUserId);
			boolean isExists = false;
			if(roles != null){
				for (DynamicObject role : roles) {
					// Role ids are compared as strings, so the stored role value is turned into
					// text before the comparison.
					String roleId = role.get("role").toString();
					if(StringUtils.isNotBlank(matchedRoleId) && matchedRoleId.equals(roleId)){
						isExists = true;
						matchedMap.put("failmsg", String.format(ResManager.loadKDString("姓名：%1$s，角色：%2$s，已存在于该项目团队中，无法导入。", "ImportProjTeamUtils_15", "pmgt-pmas-common"), memberName, roleName));
						// 从匹配成功的列表中移除
						matchedMap.remove("matchedRoleId");
						JSONObject failObj = mapToJsonObject(matchedMap);
						matchFailedList.add(failObj);
						iterator.remove();
						break;
					}
				}
			}
			if(!isExists && StringUtils.isBlank(telno)){
				String phone = idPhones.get(matchedUserId);
				matchedMap.put("telno", phone);
			}
		}
		// 将匹配成功的人员信息写入到分录中
		int successCount = matchedList.size();
		if (successCount > 0) {
			// 清空原有分录数据
			model.deleteEntryData("teamentry");
			model.beginInit();
			for (Map<String, Object> member : matchedList) {
				int rowIndex = model.createNewEntryRow("teamentry");
				model.setValue("member", member.get("matchedUserId"), rowIndex);
				model.setValue("role", member.get("matchedRoleId"), rowIndex);
				model.setValue("telno", member.get("telno"), rowIndex);
				model.setValue("note", member.get("note"), rowIndex);
				if(member.get("matchedUserId")!=null)  {
					// 内部人员，获取所属公司和部门
					long orgId = UserServiceHelper.getUserMainOrgId((Long) member.get("matchedUserId"));
					DynamicObject mainOrg = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "id,name,number");
					if (mainOrg != null) {
						// 所属部门
						model.setValue("entryorg", mainOrg, rowIndex);
						// 通过使用部门找到所属公司
						DynamicObject superOrg = OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue());
						if (superOrg != null) {
							// 所属公司
							model.setValue("entrycompany", superOrg, rowIndex);
						}
					}
				}

			}
			model.endInit();
			// 刷新项目团队明细
			view.updateView("teamentry");
		}
		// 暴露导出文件接口
		int failCount = matchFailedList.size();
		if (failCount > 0) {
			// 有导入失败的人，将失败的人及原因导出到excel中
			String fileName = ResManager.loadKDString("导入结果", "ImportProjTeamUtils_9", "pmgt-pmas-common");
			String sheetName = ResManager.loadKDString("导入结果", "ImportProjTeamUtils_9", "pmgt-pmas-common");
			// 将excel下载连接传给前端，前端打开下载页面
			String exportUrl = POIHelper.exportExcel(fileName, sheetName, failHeader, failColumnkey, getMustFillColumnList(), matchFailedList);
			view.download(exportUrl);
			view.showTipNotification(String.format(ResManager.loadKDString("导入成功%1$s行，导入失败%2$s行，请检查《导入结果.xls》。", "ImportProjTeamUtils_10", "pmgt-pmas-common"), successCount+outerStaffList.size(), failCount),3000);
		} else {
			view.showSuccessNotification(ResManager.loadKDString("导入成功。", "ImportProjTeamUtils_11", "pmgt-pmas-common"));
		}
	}
	/**
	 * Only enabled users are loaded. These results feed the outer-staff resolution in
	 * getUserInfoByNameOrNumber.
	 */
	public static List<DynamicObject> getUserInfoListByName(List<String> userNameList) {
		QFilter nameFilter = new QFilter("name", "in", userNameList);
		QFilter enableFilter = new QFilter("enable", "=", "1");
		DynamicObject[] userInfo = BusinessDataServiceHelper.load("bos_user", "id,name,phone,number", new QFilter[]{nameFilter, enableFilter});
		return Arrays.asList(userInfo);
	}

	/**
	 * Resolution runs in three steps. First, a name held by exactly one user wins. Failing that,
	 * the number decides when it is given and held by a user of that name. Failing that, the first
	 * user with the name is taken.
	 * Example: users A/n1 and A/n2 with name A and number n2 give A/n2; with a null number they
	 * give A/n1.
	 */
	public static DynamicObject getUserInfoByNameOrNumber(List<DynamicObject> userList, String name, String number) {
		DynamicObject userByName = null;
		List<DynamicObject> usersByNumber = new ArrayList<>();

		// 首先尝试根据名字匹配
		for (DynamicObject user : userList) {
			// The loop stops at the second user with the same name and resets the result to null.
			// Two or more namesakes therefore force the number step.
			if (user.getString("name").equals(name)) {
				if(userByName == null){
					userByName = user;
				}else{
					userByName=null;
					break;
				}
			}
		}

		// 如果没找到名字匹配的用户,且number不是null,尝试根据number匹配
		if (userByName == null && number!=null ) {
			for (DynamicObject user : userList) {
				// A user with a null number would throw here.
				if (user.getString("number").equals(number)) {
					usersByNumber.add(user);
				}
			}

			// When several users share the number, the first one with the row's name is taken.
			if (usersByNumber.size() > 1) {
				// 如果根据number找到多个用户,则尝试根据名字匹配
				for (DynamicObject user : usersByNumber) {
					if (user.getString("name").equals(name)) {
						userByName = user;
						break;
					}
				}
			} else if (!usersByNumber.isEmpty() && usersByNumber.get(0).getString("name").equals(name)) {
				// 如果根据number找到了一个同名用户,则直接使用该用户
				userByName = usersByNumber.get(0);
			}
		}

		// 仍未匹配时，取第一个名字匹配的用户
		if (userByName == null) {
			// When neither step decided, the first user whose name matches is taken. The result is
			// null only when no loaded user has the name.
			for (DynamicObject user : userList) {
				if (user.getString("name").equals(name)) {
					userByName = user;
					break;
				}
			}
		}

		return userByName;
	}

	/**
	 * When several roles share a name, the merge function keeps the first one loaded. Names with
	 * no role are simply absent from the map.
	 */
	public static Map<String, DynamicObject> getRoleInfoByName(List<String> roleNameList) {
		QFilter qFilter = new QFilter("name", "in", roleNameList);
		DynamicObject[] roleInfo = BusinessDataServiceHelper.load("perm_role", "id,name,phone,number", new QFilter[]{qFilter});
		return Arrays.stream(roleInfo).collect(Collectors.toMap(dyn -> dyn.getString("name"), dyn -> dyn, (existingValue, newValue) -> existingValue));
	}

	/**
	 * Looks up the bos_bizpartneruser record linked to this user and returns its bizpartner. It
	 * returns null when no such record exists.
	 */
	public static DynamicObject getBizPartner(Object partnerId) {
		QFilter qFilter = new QFilter("user.id", "=", partnerId);
		DynamicObject partnerUser = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser", "id,bizpartner", new QFilter[]{qFilter});
		return partnerUser != null ? partnerUser.getDynamicObject("bizpartner") : null;
	}
}
