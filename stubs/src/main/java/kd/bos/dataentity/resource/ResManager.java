/* Stand-in for the ERP host platform's ResManager: returns the text as given. */
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
		return text;
	}

	public static String LoadKDString(String text, String resourceId, String systemType, Object... args) {
		return text;
	}

	public static String LoadKDString(String text, String resourceId) {
		return text;
	}
}
