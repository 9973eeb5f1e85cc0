/*
 * The host's part, and no more: loads a data file into the host stand-in's store, makes the call that a
 * call file names (a service through DispatchServiceHelper, or a plug-in class through its public entry),
 * prints the returned value as JSON, then the rows of every entity that the call saved or deleted (and of
 * every "$sql" table that its SQL wrote).
 * Usage: Runner DATA.json CALL.json
 */
package runner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.store.SqlStore;
import kd.bos.store.Store;
import kd.bos.store.Values;

public class Runner {
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: Runner DATA.json CALL.json");
			System.exit(2);
		}
		load(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
		Object result = call(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
		System.out.println(toJson(result));
		for (String entity : Store.get().touched()) {
			List<DynamicObject> rows = Store.get().rows(entity);
			System.out.println("== " + entity + " (" + rows.size() + " rows)");
			for (DynamicObject row : rows) {
				System.out.println(JSON.toJSONString(plain(row), SerializerFeature.WriteMapNullValue));
			}
		}
		for (String table : SqlStore.touched()) {
			List<Map<String, Object>> rows = SqlStore.rows(table);
			System.out.println("== $sql " + table + " (" + rows.size() + " rows)");
			for (Map<String, Object> row : rows) {
				System.out.println(JSON.toJSONString(plain(row), SerializerFeature.WriteMapNullValue));
			}
		}
		System.exit(0);
	}

	/** Empties the store and loads a data file's context, metadata, SQL tables and entities into it. */
	public static void load(String dataJson) {
		Store store = Store.get();
		store.clear();
		TimeServiceHelper.setNow(null);
		JSONObject data = JSON.parseObject(dataJson, Feature.OrderedField);
		JSONObject context = data.getJSONObject("$context");
		if (context != null) {
			RequestContext.get().set(context.getLongValue("userId"), context.getLongValue("orgId"));
			if (context.containsKey("now")) {
				TimeServiceHelper.setNow(Values.toDate(context.getString("now")));
			}
		}
		CodeRuleServiceHelper.reset();
		SqlStore.reset();
		JSONObject sql = data.getJSONObject("$sql");
		if (sql != null) {
			sql.forEach((table, rows) -> ((JSONArray) rows).forEach(row -> {
				Map<String, Object> values = new LinkedHashMap<>();
				((JSONObject) row).forEach((k, v) -> values.put(k, value(v)));
				SqlStore.insert(table, values);
			}));
		}
		for (Map.Entry<String, Object> e : data.entrySet()) {
			if ("$meta".equals(e.getKey())) {
				((JSONObject) e.getValue()).forEach((entity, fields) ->
						((JSONObject) fields).forEach((field, kind) -> store.declare(entity, field, String.valueOf(kind))));
			} else if (!e.getKey().startsWith("$")) {
				for (Object row : (JSONArray) e.getValue()) {
					DynamicObject obj = new DynamicObject(store.type(e.getKey()));
					fill(obj, (JSONObject) row);
					store.save(obj);
				}
			}
		}
		store.resetTouched();
	}

	/** Makes the call that a call file names, its arguments converted to the method's parameter types. */
	public static Object call(String callJson) throws Exception {
		JSONObject call = JSON.parseObject(callJson, Feature.OrderedField);
		String service = call.getString("service");
		String methodName = call.getString("method");
		JSONArray args = call.getJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args");
		boolean plugin = service.contains(".");
		Object target = plugin ? Class.forName(service).getConstructor().newInstance() : DispatchServiceHelper.getService(service);
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(methodName) && m.getParameterCount() == args.size()) {
				Type[] types = m.getGenericParameterTypes();
				Object[] values = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					values[i] = TypeUtils.cast(args.get(i), types[i], ParserConfig.getGlobalInstance());
				}
				if (!plugin) {
					return DispatchServiceHelper.invokeBizService("macc", "cad", service, methodName, values);
				}
				try {
					return m.invoke(target, values);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		}
		throw new IllegalArgumentException("no method " + methodName + " with " + args.size() + " arguments on " + service);
	}

	/** The value as JSON text, objects of the store as their plain fields. */
	public static String toJson(Object value) {
		return JSON.toJSONString(plain(value), SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
	}

	private static void fill(DynamicObject obj, JSONObject row) {
		for (Map.Entry<String, Object> f : row.entrySet()) {
			Object v = f.getValue();
			if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
				DynamicObjectCollection entries = obj.getDynamicObjectCollection(f.getKey());
				for (Object entry : (JSONArray) v) {
					fill(entries.addNew(), (JSONObject) entry);
				}
			} else {
				obj.set(f.getKey(), value(v));
			}
		}
	}

	private static Object value(Object v) {
		if (v instanceof Integer || v instanceof Long) {
			return ((Number) v).longValue();
		}
		if (v instanceof BigDecimal) {
			return v;
		}
		if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
			return Values.toDate(v);
		}
		if (v instanceof JSONArray) {
			List<Object> list = new ArrayList<>();
			((JSONArray) v).forEach(item -> list.add(value(item)));
			return list;
		}
		return v;
	}

	private static Object plain(Object v) {
		if (v instanceof DynamicObject) {
			Map<String, Object> map = new LinkedHashMap<>();
			((DynamicObject) v).values().forEach((k, x) -> map.put(k, x instanceof DynamicObject ? ((DynamicObject) x).getPkValue() : plain(x)));
			return map;
		}
		if (v instanceof Iterable && !(v instanceof JSONArray)) {
			List<Object> list = new ArrayList<>();
			((Iterable<?>) v).forEach(x -> list.add(plain(x)));
			return list;
		}
		if (v instanceof Map) {
			Map<Object, Object> map = new LinkedHashMap<>();
			((Map<?, ?>) v).forEach((k, x) -> map.put(String.valueOf(k), plain(x)));
			return map;
		}
		if (v instanceof Object[]) {
			List<Object> list = new ArrayList<>();
			for (Object x : (Object[]) v) {
				list.add(plain(x));
			}
			return list;
		}
		if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
		}
		if (v instanceof LocaleString) {
			return ((LocaleString) v).getLocaleValue();
		}
		return v;
	}
}
