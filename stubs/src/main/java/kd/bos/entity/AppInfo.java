/* Stand-in for the ERP host platform's AppInfo: an application that entities belong to. */
package kd.bos.entity;

public class AppInfo {
	private final String id;

	public AppInfo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
