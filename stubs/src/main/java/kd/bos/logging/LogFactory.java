/* Stand-in for the ERP host platform's LogFactory. */
package kd.bos.logging;

public class LogFactory {
	public static Log getLog(Class<?> type) {
		return new Log(type.getSimpleName());
	}

	public static Log getLog(String name) {
		return new Log(name);
	}
}
