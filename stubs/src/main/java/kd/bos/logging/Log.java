/* Stand-in for the ERP host platform's Log: writes to stderr. */
package kd.bos.logging;

public class Log {
	private final String name;

	Log(String name) {
		this.name = name;
	}

	public void info(String msg, Object... args) {
		write("INFO", msg, args);
	}

	public void debug(String msg, Object... args) {
		write("DEBUG", msg, args);
	}

	public void warn(String msg, Object... args) {
		write("WARN", msg, args);
	}

	public void error(String msg, Object... args) {
		write("ERROR", msg, args);
	}

	public void error(Throwable e) {
		write("ERROR", String.valueOf(e), e);
	}

	/** Debug logging is off, as on the host by default. */
	public boolean isDebugEnabled() {
		return false;
	}

	private void write(String level, String msg, Object... args) {
		String text = String.valueOf(msg);
		Throwable error = null;
		for (Object arg : args) {
			if (arg instanceof Throwable) {
				error = (Throwable) arg;
			} else if (text.contains("{}")) {
				text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
			}
		}
		System.err.println(level + " " + name + " - " + text);
		if (error != null) {
			error.printStackTrace();
		}
	}
}
