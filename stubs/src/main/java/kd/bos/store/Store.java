/*
 * Part of the host platform stand-in: the one in-memory store behind every data service. Entity name to
 * rows; every object's id is unique across the store, so a reference that holds just an id resolves.
 * A transaction open on the thread (TXHandle) records the rows its saves and deletes change, to put them back.
 */
package kd.bos.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public final class Store {
	private static final Store INSTANCE = new Store();

	private final Map<String, LinkedHashMap<Long, DynamicObject>> entities = new LinkedHashMap<>();
	private final Map<Long, DynamicObject> index = new HashMap<>();
	private final Map<String, MainEntityType> types = new HashMap<>();
	private final Map<String, DynamicObjectType> entryTypes = new HashMap<>();
	private final Map<String, Map<String, String>> declared = new HashMap<>();
	private final Set<String> touched = new LinkedHashSet<>();
	private final AtomicLong nextId = new AtomicLong(1_000_000L);
	private final ThreadLocal<Undo> open = new ThreadLocal<>();

	/** What a transaction changed: per entity, its row order at the first change and each changed row as it was (null: none). */
	public static final class Undo {
		private final Map<String, List<Long>> order = new HashMap<>();
		private final Map<String, LinkedHashMap<Long, DynamicObject>> before = new HashMap<>();
		public boolean rollback;
	}

	public static Store get() {
		return INSTANCE;
	}

	public synchronized void clear() {
		entities.clear();
		index.clear();
		types.clear();
		entryTypes.clear();
		declared.clear();
		touched.clear();
		nextId.set(1_000_000L);
	}

	public long newId() {
		return nextId.incrementAndGet();
	}

	public synchronized MainEntityType type(String entity) {
		return types.computeIfAbsent(entity, MainEntityType::new);
	}

	public synchronized DynamicObjectType entryType(DynamicObjectType parent, String name) {
		String key = parent.getName() + "." + name;
		DynamicObjectType t = entryTypes.get(key);
		if (t == null) {
			t = new EntityType(name, parent);
			entryTypes.put(key, t);
			parent.addProperty(new DynamicProperty(name));
		}
		return t;
	}

	/** Declares what a field of an entity is (the data file's $meta: "entry", "basedata:bd_material", ...). */
	public synchronized void declare(String entity, String field, String kind) {
		declared.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(field, kind);
		if (field.indexOf('.') < 0) {
			type(entity).addProperty(new DynamicProperty(field));
		}
	}

	/** The declared fields of an entity: field name to kind. */
	public synchronized Map<String, String> declared(String entity) {
		return declared.getOrDefault(entity, new LinkedHashMap<>());
	}

	/** Entity names that a save or delete has touched since the last {@link #resetTouched()}. */
	public synchronized Set<String> touched() {
		return new LinkedHashSet<>(touched);
	}

	public synchronized void resetTouched() {
		touched.clear();
	}

	/** The transaction open on this thread, or null. */
	public Undo transaction() {
		return open.get();
	}

	public void transaction(Undo undo) {
		open.set(undo);
	}

	/** Puts the rows that the transaction changed back as they were; rows it did not change stay as they are. */
	public synchronized void rollback(Undo undo) {
		undo.before.forEach((entity, before) -> {
			LinkedHashMap<Long, DynamicObject> now = entities.getOrDefault(entity, new LinkedHashMap<>());
			LinkedHashMap<Long, DynamicObject> rows = new LinkedHashMap<>();
			undo.order.get(entity).forEach(id -> rows.put(id, null));
			rows.putAll(now);
			rows.putAll(before);
			rows.values().removeIf(Objects::isNull);
			now.values().forEach(this::unindex);
			rows.values().forEach(this::indexTree);
			entities.put(entity, rows);
		});
	}

	public synchronized List<DynamicObject> rows(String entity) {
		Map<Long, DynamicObject> rows = entities.get(entity);
		return rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
	}

	public synchronized DynamicObject byId(Object id) {
		Long key = Values.toLong(id);
		return key == null ? null : index.get(key);
	}

	/** A field value as an object: the object itself, or the stored object that an id names. */
	public DynamicObject resolve(Object value) {
		if (value instanceof DynamicObject) {
			return (DynamicObject) value;
		}
		if (value instanceof Number || value instanceof String && ((String) value).matches("-?\\d+")) {
			return byId(value);
		}
		return null;
	}

	/** Stores a copy of the object under its entity (a new id where it has none) and returns the object. */
	public synchronized DynamicObject save(DynamicObject obj) {
		String entity = obj.getDataEntityType().getName();
		assignIds(obj);
		DynamicObject stored = copy(obj);
		LinkedHashMap<Long, DynamicObject> rows = entities.computeIfAbsent(entity, k -> new LinkedHashMap<>());
		Long id = Values.toLong(stored.getPkValue());
		record(entity, id);
		DynamicObject old = rows.put(id, stored);
		if (old != null) {
			unindex(old);
		}
		indexTree(stored);
		MainEntityType type = type(entity);
		stored.values().keySet().forEach(k -> type.addProperty(new DynamicProperty(k)));
		touched.add(entity);
		return obj;
	}

	public synchronized int delete(String entity, Set<Long> ids) {
		LinkedHashMap<Long, DynamicObject> rows = entities.get(entity);
		int n = 0;
		if (rows != null) {
			for (Long id : ids) {
				record(entity, id);
				DynamicObject old = rows.remove(id);
				if (old != null) {
					unindex(old);
					n++;
				}
			}
		}
		touched.add(entity);
		return n;
	}

	/** A copy that shares nothing mutable with the original but the referenced objects. */
	public static DynamicObject copy(DynamicObject src) {
		DynamicObject dst = new DynamicObject(src.getDataEntityType());
		src.values().forEach((k, v) -> {
			if (v instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = dst.getDynamicObjectCollection(k);
				((DynamicObjectCollection) v).forEach(row -> rows.add(copy(row)));
			} else {
				dst.set(k, v);
			}
		});
		return dst;
	}

	private void record(String entity, Long id) {
		Undo undo = open.get();
		if (undo != null) {
			LinkedHashMap<Long, DynamicObject> rows = entities.getOrDefault(entity, new LinkedHashMap<>());
			undo.order.computeIfAbsent(entity, k -> new ArrayList<>(rows.keySet()));
			LinkedHashMap<Long, DynamicObject> before = undo.before.computeIfAbsent(entity, k -> new LinkedHashMap<>());
			if (!before.containsKey(id)) {
				before.put(id, rows.get(id));
			}
		}
	}

	private void assignIds(DynamicObject obj) {
		Long id = Values.toLong(obj.values().get("id"));
		if (id == null || id == 0L) {
			obj.set("id", newId());
		} else if (id >= nextId.get()) {
			nextId.set(id + 1);
		}
		for (Object v : obj.values().values()) {
			if (v instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) v;
				for (int i = 0; i < rows.size(); i++) {
					assignIds(rows.get(i));
					rows.get(i).values().putIfAbsent("seq", (long) i + 1);
				}
			}
		}
	}

	private void indexTree(DynamicObject obj) {
		index.put(Values.toLong(obj.getPkValue()), obj);
		for (Object v : obj.values().values()) {
			if (v instanceof DynamicObjectCollection) {
				((DynamicObjectCollection) v).forEach(this::indexTree);
			}
		}
	}

	private void unindex(DynamicObject obj) {
		index.remove(Values.toLong(obj.getPkValue()));
		for (Object v : obj.values().values()) {
			if (v instanceof DynamicObjectCollection) {
				((DynamicObjectCollection) v).forEach(this::unindex);
			}
		}
	}
}
