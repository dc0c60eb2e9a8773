/*
 * Checks getSuperCompanyOrg on a small tree: company 100, department 101 under it, org 102 under
 * the department, and org 200 with no parent and no company flag.
 */
package kd.pmgt.pmbs.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.Test;

class OrgTreeUtilsTest {

	@Test
	void findsNearestCompanyAtOrAbove() {
		// Removes records saved by other tests before building this tree.
		BusinessDataServiceHelper.clear();
		DynamicObject company = org(100L, null, true);
		DynamicObject dept = org(101L, company, false);
		BusinessDataServiceHelper.save(company, dept, org(102L, dept, false), org(200L, null, false));
		// The lookup climbs from 102 to 101 to 100 and stops at the first org flagged iscompany.
		assertEquals("org100", OrgTreeUtils.getSuperCompanyOrg(102L).getString("name"));
		// An org that is itself a company is returned as is.
		assertEquals(100L, OrgTreeUtils.getSuperCompanyOrg(100L).getPkValue());
		// 上级没有公司，或组织不存在
		assertNull(OrgTreeUtils.getSuperCompanyOrg(200L));
		// Org 999 was never saved, so nothing is loaded.
		assertNull(OrgTreeUtils.getSuperCompanyOrg(999L));
	}

	/**
	 * The name is "org" plus the id, which is why the first assertion expects org100.
	 */
	private static DynamicObject org(Long id, DynamicObject parent, boolean isCompany) {
		DynamicObject org = new DynamicObject(new DynamicObjectType("bos_org"));
		org.set("id", id);
		org.set("name", "org" + id);
		org.set("parent", parent);
		org.set("iscompany", isCompany);
		return org;
	}
}
