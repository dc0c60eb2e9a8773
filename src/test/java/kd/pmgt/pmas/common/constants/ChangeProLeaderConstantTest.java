/*
 * Checks that ChangeProLeaderConstant's type is named after its form id and declares every field
 * listed in AllProperty and Project, joined and split on ", ".
 */
package kd.pmgt.pmas.common.constants;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

import org.junit.jupiter.api.Test;

class ChangeProLeaderConstantTest {

	@Test
	void typeHoldsEveryField() {
		DynamicObjectType dt = ChangeProLeaderConstant.dt;
		assertEquals(ChangeProLeaderConstant.formBillId, dt.getName());
		for (String field : (ChangeProLeaderConstant.AllProperty + ", " + ChangeProLeaderConstant.Project).split(", ")) {
			assertTrue(dt.getFields().containsKey(field), field);
		}
	}
}
