/*
 * Stand-in for the ERP host platform's PermissionServiceHelper, answering from the store: a user holds a
 * permission item on an entity of an app when a row of "perm_userperm" says so:
 * {"user": 1, "app": "sca", "entity": "sca_matusecollect", "permitem": "47156aff000000ac"}.
 */
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
	public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
		QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entityNum)
				.and("permitem", "=", permItemId);
		return QueryServiceHelper.exists("perm_userperm", new QFilter[]{filter});
	}
}
