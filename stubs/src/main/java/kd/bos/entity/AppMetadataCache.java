/*
 * Stand-in for the ERP host platform's AppMetadataCache: an application by its number. Its id is that of the
 * stored "bos_devportal_bizapp" object of that number, or the number itself when none is stored.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.store.Query;

public class AppMetadataCache {
	public static AppInfo getAppInfo(String appNumber) {
		for (DynamicObject app : Query.objects("bos_devportal_bizapp", new QFilter[]{new QFilter("number", "=", appNumber)}, null)) {
			return new AppInfo(String.valueOf(app.getPkValue()));
		}
		return new AppInfo(appNumber);
	}
}
