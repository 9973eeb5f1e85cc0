/*
 * Part of the host platform stand-in: the in-memory H2 database behind DB. reset() drops everything and runs
 * stand-in-schema.sql, whose tables hold the rows that a data file's "$sql" section gives. A table that the
 * schema maps to an entity ("--@ t_table = entity (fcolumn field, ...)", the id column first) is that
 * entity's table instead: before a statement that names it runs, it is refilled from the entity's stored
 * rows, and after an update the values that changed are written back to those rows (and saved).
 */
package kd.bos.store;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.ResultSetHandler;

public final class SqlStore {
	private static final String URL = "jdbc:h2:mem:stand;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
	private static final Pattern MAPPING = Pattern.compile("(?m)^--@\\s*(\\w+)\\s*=\\s*(\\w+)\\s*\\(([^)]*)\\)");
	private static final Pattern WRITE = Pattern.compile("(?is)\\s*(?:update|insert\\s+into|delete\\s+from)\\s+(\\w+).*");

	/** Mapped table to its entity and its columns (column to field, the id column first). */
	private static final Map<String, String> entities = new LinkedHashMap<>();
	private static final Map<String, Map<String, String>> columns = new LinkedHashMap<>();
	private static final Set<String> touched = new LinkedHashSet<>();
	private static Connection connection;

	private SqlStore() {
	}

	/** Drops every table and creates the schema anew. */
	public static synchronized void reset() {
		try {
			if (connection == null) {
				connection = DriverManager.getConnection(URL);
			}
			String schema = schema();
			entities.clear();
			columns.clear();
			touched.clear();
			Matcher m = MAPPING.matcher(schema);
			while (m.find()) {
				Map<String, String> cols = new LinkedHashMap<>();
				for (String pair : m.group(3).split(",")) {
					String[] cf = pair.trim().split("\\s+");
					cols.put(cf[0].toLowerCase(), cf[1]);
				}
				entities.put(m.group(1).toLowerCase(), m.group(2));
				columns.put(m.group(1).toLowerCase(), cols);
			}
			try (Statement st = connection.createStatement()) {
				st.execute("drop all objects");
				for (String sql : schema.replaceAll("(?m)--.*$", "").split(";")) {
					if (!sql.trim().isEmpty()) {
						st.execute(sql);
					}
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("stand-in schema: " + e.getMessage(), e);
		}
	}

	/** Inserts one row into a table (a data file's "$sql" rows), its values as parameters. */
	public static synchronized void insert(String table, Map<String, Object> row) {
		List<String> names = new ArrayList<>(row.keySet());
		String sql = "insert into " + table + " (" + String.join(", ", names) + ") values ("
				+ String.join(", ", Collections.nCopies(names.size(), "?")) + ")";
		List<Object> params = new ArrayList<>();
		names.forEach(n -> params.add(row.get(n)));
		run(sql, params.toArray());
	}

	/** Runs a statement; returns the number of rows it changed. */
	public static synchronized int execute(String sql, Object... params) {
		open();
		List<String> mapped = refill(sql);
		int n = run(sql, params);
		Matcher m = WRITE.matcher(sql);
		if (m.matches()) {
			String table = m.group(1).toLowerCase();
			if (mapped.contains(table)) {
				writeBack(table);
			} else {
				touched.add(table);
			}
		}
		return n;
	}

	public static synchronized <T> T query(String sql, ResultSetHandler<T> handler, Object... params) {
		open();
		refill(sql);
		return select(sql, handler, params);
	}

	/** The rows of a table, each a map from lower-case column name to value. */
	public static synchronized List<Map<String, Object>> rows(String table) {
		open();
		refill(table);
		return table(table);
	}

	/** Tables (not mapped to an entity) that a statement has written since the last reset. */
	public static synchronized Set<String> touched() {
		return new LinkedHashSet<>(touched);
	}

	private static <T> T select(String sql, ResultSetHandler<T> handler, Object... params) {
		try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
			return handler.handle(rs);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
		}
	}

	private static List<Map<String, Object>> table(String table) {
		return select("select * from " + table, rs -> {
			List<Map<String, Object>> rows = new ArrayList<>();
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i).toLowerCase(), java(rs.getObject(i)));
				}
				rows.add(row);
			}
			return rows;
		});
	}

	private static void open() {
		if (connection == null) {
			reset();
		}
	}

	private static int run(String sql, Object[] params) {
		open();
		try (PreparedStatement ps = prepare(sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
		}
	}

	private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		for (int i = 0; params != null && i < params.length; i++) {
			ps.setObject(i + 1, jdbc(params[i]));
		}
		return ps;
	}

	/** Refills the mapped tables that the statement names from their entities' stored rows. */
	private static List<String> refill(String sql) {
		List<String> named = new ArrayList<>();
		for (Map.Entry<String, String> e : entities.entrySet()) {
			if (!Pattern.compile("(?i)\\b" + e.getKey() + "\\b").matcher(sql).find()) {
				continue;
			}
			named.add(e.getKey());
			List<String> cols = new ArrayList<>(columns.get(e.getKey()).keySet());
			run("delete from " + e.getKey(), null);
			for (DynamicObject obj : Store.get().rows(e.getValue())) {
				Map<String, Object> row = new LinkedHashMap<>();
				cols.forEach(c -> row.put(c, obj.get(columns.get(e.getKey()).get(c))));
				insert(e.getKey(), row);
			}
		}
		return named;
	}

	/** Writes the values of a mapped table that differ from its entity's stored rows back to them. */
	private static void writeBack(String table) {
		Map<String, String> cols = columns.get(table);
		String idColumn = cols.keySet().iterator().next();
		for (Map<String, Object> row : table(table)) {
			DynamicObject stored = Store.get().byId(row.get(idColumn));
			if (stored == null || !entities.get(table).equals(stored.getDataEntityType().getName())) {
				continue;
			}
			DynamicObject changed = null;
			for (Map.Entry<String, String> c : cols.entrySet()) {
				Object value = row.get(c.getKey());
				if (!Values.same(stored.get(c.getValue()), value)) {
					changed = changed == null ? Store.copy(stored) : changed;
					changed.set(c.getValue(), value);
				}
			}
			if (changed != null) {
				Store.get().save(changed);
			}
		}
	}

	private static Object jdbc(Object v) {
		v = Values.plain(v);
		if (v instanceof Date && !(v instanceof java.sql.Timestamp)) {
			return new java.sql.Timestamp(((Date) v).getTime());
		}
		return v instanceof Character ? v.toString() : v;
	}

	private static Object java(Object v) {
		if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return ((Number) v).longValue();
		}
		if (v instanceof Date) {
			return new Date(((Date) v).getTime());
		}
		return v;
	}

	private static String schema() {
		try (InputStream in = SqlStore.class.getResourceAsStream("/stand-in-schema.sql")) {
			if (in == null) {
				throw new IllegalStateException("no stand-in-schema.sql on the class path");
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
