/* Stand-in for the ERP host platform's DBRoute: names a database; the stand-in has one, so the name is kept only. */
package kd.bos.db;

public class DBRoute {
	public static final DBRoute basedata = new DBRoute("basedata");

	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	@Override
	public String toString() {
		return routeKey;
	}
}
