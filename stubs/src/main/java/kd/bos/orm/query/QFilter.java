/*
 * Stand-in for the ERP host platform's QFilter: a condition on a field path, chained with and/or from left
 * to right, evaluated in memory against a row by the stand-in's query code.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.store.Values;

public class QFilter implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Pattern CONDITION = Pattern.compile(
			"\\s*([\\w.]+)\\s*(>=|<=|!=|<>|=|>|<|not\\s+in|in|like|is\\s+not\\s+null|is\\s+null)\\s*(.*?)\\s*", Pattern.CASE_INSENSITIVE);

	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property.trim();
		this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
		this.value = value;
	}

	public QFilter(String property, String cp) {
		this(property, cp, null);
	}

	/** Parses "a = 'x' and b = ?" (conditions joined by and/or, '?' taking the next parameter). */
	public static QFilter of(String expression, Object... params) {
		String[] parts = expression.split("(?i)\\s+(?=(and|or)\\s)");
		QFilter result = null;
		int param = 0;
		for (String part : parts) {
			String join = "and";
			String text = part.trim();
			if (text.toLowerCase().startsWith("and ") || text.toLowerCase().startsWith("or ")) {
				join = text.substring(0, text.indexOf(' ')).toLowerCase();
				text = text.substring(join.length()).trim();
			}
			Matcher m = CONDITION.matcher(text);
			if (!m.matches()) {
				throw new IllegalArgumentException("unsupported filter: " + text);
			}
			String literal = m.group(3);
			Object value;
			if ("?".equals(literal)) {
				value = params[param++];
			} else if (literal.startsWith("'")) {
				value = literal.substring(1, literal.length() - 1);
			} else {
				value = literal.isEmpty() ? null : Values.toBigDecimal(literal);
			}
			QFilter f = new QFilter(m.group(1), m.group(2), value);
			result = result == null ? f : ("or".equals(join) ? result.or(f) : result.and(f));
		}
		return result;
	}

	public QFilter and(QFilter other) {
		if (other != null) {
			nests.add(new Object[]{"and", other});
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter other) {
		if (other != null) {
			nests.add(new Object[]{"or", other});
		}
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter copy() {
		QFilter c = new QFilter(property, cp, value);
		nests.forEach(n -> c.nests.add(new Object[]{n[0], ((QFilter) n[1]).copy()}));
		return c;
	}

	public QFilter[] toArray() {
		return new QFilter[]{this};
	}

	public String getProperty() {
		return property;
	}

	public Object getValue() {
		return value;
	}

	/** Every field path this filter reads (the stand-in's query code fans out through their entries). */
	public List<String> properties() {
		List<String> all = new ArrayList<>();
		all.add(property);
		nests.forEach(n -> all.addAll(((QFilter) n[1]).properties()));
		return all;
	}

	/** Evaluates the filter on a row, reading a field path's value through the given function. */
	public boolean test(Function<String, Object> field) {
		boolean result = testOwn(property.matches("-?\\d+") ? Long.valueOf(property) : field.apply(property));
		for (Object[] n : nests) {
			result = "and".equals(n[0]) ? result && ((QFilter) n[1]).test(field) : result || ((QFilter) n[1]).test(field);
		}
		return result;
	}

	private boolean testOwn(Object actual) {
		switch (cp) {
			case "=":
				return Values.same(actual, value);
			case "!=":
			case "<>":
				return !Values.same(actual, value);
			case ">":
				return actual != null && Values.compare(actual, value) > 0;
			case ">=":
				return actual != null && Values.compare(actual, value) >= 0;
			case "<":
				return actual != null && Values.compare(actual, value) < 0;
			case "<=":
				return actual != null && Values.compare(actual, value) <= 0;
			case "in":
				return items(value).stream().anyMatch(v -> Values.same(actual, v));
			case "not in":
				return items(value).stream().noneMatch(v -> Values.same(actual, v));
			case "like":
				return actual != null && like(Values.plain(actual).toString(), String.valueOf(value));
			case "is null":
				return actual == null || "".equals(actual);
			case "is not null":
				return actual != null && !"".equals(actual);
			default:
				throw new IllegalArgumentException("unsupported compare type: " + cp);
		}
	}

	private static Collection<?> items(Object value) {
		if (value == null) {
			return new ArrayList<>();
		}
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value.getClass().isArray()) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
			return list;
		}
		return Arrays.asList(value);
	}

	private static boolean like(String text, String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return text.matches(regex.toString());
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
		nests.forEach(n -> s.append(' ').append(n[0]).append(" (").append(n[1]).append(')'));
		return s.toString();
	}
}
