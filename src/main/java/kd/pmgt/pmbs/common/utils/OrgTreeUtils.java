package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Helpers on the org tree of bos_org, where each org references its parent org and says whether
 * it is a company.
 */
public class OrgTreeUtils {
	// 组织实体
	private static final String ORG_ENTITY = "bos_org";
	// 组织字段
	private static final String ORG_FIELDS = "id,name,number,parent,iscompany";

	/**
	 * 从给定组织开始逐级向上，找到最近的公司（含自身），没有时返回null
	 */
	public static DynamicObject getSuperCompanyOrg(Long orgId) {
		DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, ORG_ENTITY, ORG_FIELDS);
		while (org != null && !org.getBoolean("iscompany")) {
			DynamicObject parent = org.getDynamicObject("parent");
			org = parent == null ? null : BusinessDataServiceHelper.loadSingle(parent.getPkValue(), ORG_ENTITY, ORG_FIELDS);
		}
		return org;
	}
}
