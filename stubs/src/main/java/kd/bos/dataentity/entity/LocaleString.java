/* Stand-in for the ERP host platform's LocaleString: a text in the one language the stand-in knows. */
package kd.bos.dataentity.entity;

public class LocaleString {
	private final String value;

	public LocaleString(String value) {
		this.value = value;
	}

	public String getLocaleValue() {
		return value;
	}

	@Override
	public String toString() {
		return value == null ? "" : value;
	}
}
