// Stand-in for the host platform: a user's main org, read from its bos_user record.
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {
	/** 用户的主组织 id，没有时为 0 */
	public static long getUserMainOrgId(Long userId) {
		DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user", "org");
		DynamicObject org = user == null ? null : user.getDynamicObject("org");
		return org == null ? 0L : (Long) org.getPkValue();
	}
}
