/*
 * Part of the host platform stand-in: runs a query over the in-memory store. Field paths go through
 * references and entries; a selected or filtered path that runs through an entry gives one row per entry row.
 * A quoted literal ('PB' AS sotype) is a constant column: the literal on every row.
 */
package kd.bos.store;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Query {
	private static final Pattern CAST = Pattern.compile("(?i)cast\\s*\\(\\s*([\\w.]+)\\s+as\\s+(\\w+)\\s*\\)\\s*(?:as\\s+)?(\\w+)?");
	private static final Pattern ALIAS = Pattern.compile("(?i)([\\w.]+|'[^']*')\\s+(?:as\\s+)?(\\w+)");

	/** A selected field: its path, the key it is returned under, and the type it is cast to. */
	public static final class Selected {
		public final String path;
		public final String key;
		public final String cast;

		Selected(String path, String key, String cast) {
			this.path = path;
			this.key = key;
			this.cast = cast;
		}
	}

	private Query() {
	}

	public static List<Selected> parse(String fields) {
		List<Selected> list = new ArrayList<>();
		if (fields == null) {
			return list;
		}
		for (String item : fields.split(",")) {
			String text = item.trim();
			if (text.isEmpty()) {
				continue;
			}
			Matcher m = CAST.matcher(text);
			if (m.matches()) {
				list.add(new Selected(m.group(1), m.group(3) == null ? m.group(1) : m.group(3), m.group(2)));
				continue;
			}
			m = ALIAS.matcher(text);
			list.add(m.matches() ? new Selected(m.group(1), m.group(2), null) : new Selected(text, text, null));
		}
		return list;
	}

	/** The flat rows of a query, each a map from the selected key to its value, in the given order. */
	public static List<Map<String, Object>> rows(String entity, String fields, QFilter[] filters, String orderBy, int top) {
		List<Selected> selected = parse(fields);
		List<Object[]> matches = new ArrayList<>();
		List<String> paths = paths(selected);
		paths.addAll(filterPaths(filters));
		for (DynamicObject root : Store.get().rows(entity)) {
			for (Map<String, DynamicObject> b : bind(root, paths, new HashMap<>())) {
				if (matches(root, b, filters)) {
					matches.add(new Object[]{root, b});
				}
			}
		}
		sort(matches, orderBy);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Object[] match : matches) {
			if (top >= 0 && rows.size() >= top) {
				break;
			}
			Map<String, Object> row = new LinkedHashMap<>();
			for (Selected s : selected) {
				Object v = Values.plain(value((DynamicObject) match[0], s.path, binding(match)));
				row.put(s.key, cast(v, s.cast));
			}
			rows.add(row);
		}
		return rows;
	}

	/** The stored objects that pass the filters (through any of their entry rows), in the given order. */
	public static List<DynamicObject> objects(String entity, QFilter[] filters, String orderBy) {
		List<Object[]> matches = new ArrayList<>();
		for (DynamicObject root : Store.get().rows(entity)) {
			if (matches(root, new HashMap<>(), filters)) {
				matches.add(new Object[]{root, new HashMap<String, DynamicObject>()});
			}
		}
		sort(matches, orderBy);
		List<DynamicObject> list = new ArrayList<>();
		matches.forEach(m -> list.add((DynamicObject) m[0]));
		return list;
	}

	/** The value of a field path on a row whose entries are bound as given. */
	public static Object value(DynamicObject root, String path, Map<String, DynamicObject> binding) {
		if (path.startsWith("'")) {
			return path.substring(1, path.length() - 1);
		}
		String[] segs = path.split("\\.");
		DynamicObject cur = root;
		String prefix = "";
		for (int i = 0; i < segs.length; i++) {
			prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
			if (binding.containsKey(prefix)) {
				cur = binding.get(prefix);
				if (cur == null) {
					return null;
				}
				continue;
			}
			Object v = cur.get(segs[i]);
			if (i == segs.length - 1) {
				return v;
			}
			if (v instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) v;
				cur = rows.isEmpty() ? null : rows.get(0);
			} else {
				cur = Store.get().resolve(v);
				// an unresolved reference gives its id; one that holds an entity's number (a scheme's
				// sourcebill) also gives that number as its name
				if (cur == null && i == segs.length - 2 && ("id".equals(segs[i + 1]) || v instanceof String && "name".equals(segs[i + 1]))) {
					return v;
				}
			}
			if (cur == null) {
				return null;
			}
		}
		return cur;
	}

	private static List<String> filterPaths(QFilter[] filters) {
		List<String> paths = new ArrayList<>();
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null) {
					paths.addAll(f.properties());
				}
			}
		}
		return paths;
	}

	private static boolean matches(DynamicObject root, Map<String, DynamicObject> binding, QFilter[] filters) {
		if (filters == null) {
			return true;
		}
		for (Map<String, DynamicObject> b : bind(root, filterPaths(filters), binding)) {
			boolean ok = true;
			for (QFilter f : filters) {
				if (f != null && !f.test(p -> value(root, p, b))) {
					ok = false;
					break;
				}
			}
			if (ok) {
				return true;
			}
		}
		return false;
	}

	private static List<String> paths(List<Selected> selected) {
		List<String> paths = new ArrayList<>();
		selected.forEach(s -> paths.add(s.path));
		return paths;
	}

	/** Fans a row out into one binding per combination of the entry rows that the paths run through. */
	private static List<Map<String, DynamicObject>> bind(DynamicObject root, List<String> paths, Map<String, DynamicObject> start) {
		List<Map<String, DynamicObject>> bindings = new ArrayList<>();
		bindings.add(start);
		for (String path : paths) {
			List<Map<String, DynamicObject>> next = new ArrayList<>();
			for (Map<String, DynamicObject> b : bindings) {
				expand(root, path.split("\\."), 0, "", b, next);
			}
			bindings = next;
		}
		return bindings;
	}

	private static void expand(DynamicObject cur, String[] segs, int i, String prefix, Map<String, DynamicObject> b,
			List<Map<String, DynamicObject>> out) {
		if (i >= segs.length - 1 || cur == null) {
			out.add(b);
			return;
		}
		String p = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
		if (b.containsKey(p)) {
			expand(b.get(p), segs, i + 1, p, b, out);
			return;
		}
		Object v = cur.get(segs[i]);
		if (v instanceof DynamicObjectCollection) {
			DynamicObjectCollection rows = (DynamicObjectCollection) v;
			if (rows.isEmpty()) {
				Map<String, DynamicObject> b2 = new HashMap<>(b);
				b2.put(p, null);
				out.add(b2);
			}
			for (DynamicObject row : rows) {
				Map<String, DynamicObject> b2 = new HashMap<>(b);
				b2.put(p, row);
				expand(row, segs, i + 1, p, b2, out);
			}
			return;
		}
		expand(Store.get().resolve(v), segs, i + 1, p, b, out);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, DynamicObject> binding(Object[] match) {
		return (Map<String, DynamicObject>) match[1];
	}

	private static void sort(List<Object[]> matches, String orderBy) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return;
		}
		Comparator<Object[]> order = null;
		for (String item : orderBy.split(",")) {
			String[] parts = item.trim().split("\\s+");
			Comparator<Object[]> c = (x, y) -> Values.compare(value((DynamicObject) x[0], parts[0], binding(x)),
					value((DynamicObject) y[0], parts[0], binding(y)));
			if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
				c = c.reversed();
			}
			order = order == null ? c : order.thenComparing(c);
		}
		matches.sort(order);
	}

	private static Object cast(Object v, String type) {
		if (type == null || v == null) {
			return v;
		}
		switch (type.toLowerCase()) {
			case "long":
			case "integer":
			case "int":
				return Values.toLong(v);
			case "decimal":
			case "bigdecimal":
				return Values.toBigDecimal(v);
			case "string":
			case "varchar":
				return v.toString();
			default:
				return v;
		}
	}
}
