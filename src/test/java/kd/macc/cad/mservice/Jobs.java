package kd.macc.cad.mservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.store.Store;
import runner.Runner;

/** Runs a job the way the runner does: loads a job's data file, then makes the call its call file names. */
public final class Jobs {
	private Jobs() {
	}

	/** Loads src/test/resources/{dir}/data.json and makes the call of {dir}/{call}.json. */
	public static Object run(String dir, String call) {
		return run(dir, "data", call);
	}

	/** Loads src/test/resources/{dir}/{data}.json and makes the call of {dir}/{call}.json. */
	public static Object run(String dir, String data, String call) {
		Runner.load(resource(dir + "/" + data + ".json"));
		try {
			return Runner.call(resource(dir + "/" + call + ".json"));
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Object run(String dir) {
		return run(dir, "call");
	}

	/** Saves a background parameter row (cad_bgparam) for the calls that follow. */
	public static void param(String key, String value) {
		DynamicObject param = BusinessDataServiceHelper.newDynamicObject("cad_bgparam");
		param.set("key", key);
		param.set("value", value);
		SaveServiceHelper.save(new DynamicObject[]{param});
	}

	/** The stored rows of an entity after the call. */
	public static List<DynamicObject> rows(String entity) {
		return Store.get().rows(entity);
	}

	/** The stored row of an entity with the id, after the call. */
	public static DynamicObject row(String entity, long id) {
		return rows(entity).stream().filter(r -> r.getLong("id") == id).findFirst().orElseThrow();
	}

	private static String resource(String name) {
		try (InputStream in = Jobs.class.getClassLoader().getResourceAsStream(name)) {
			if (in == null) {
				throw new IllegalArgumentException("no test resource " + name);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
