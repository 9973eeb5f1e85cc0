/*
 * Stand-in for the ERP host platform's DispatchServiceHelper: calls the project's implementation of the
 * service interface kd.macc.cad.mservice.api.<serviceName>, found on the class path by that interface.
 */
package kd.bos.servicehelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Calls a local implementation that is found by reflection and matched by method name, argument
 * count and the arguments' runtime types; a null argument fits any parameter. cloudId and appId,
 * which the host uses to route the call to an application's service, are ignored here.
 */
public class DispatchServiceHelper {
	private static final String ROOT = "kd/macc/cad/mservice";
	private static final Map<String, Object> SERVICES = new HashMap<>();

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
		Object service = getService(serviceName);
		for (Method m : service.getClass().getMethods()) {
			if (m.getName().equals(methodName) && m.getParameterCount() == paras.length && accepts(m.getParameterTypes(), paras)) {
				try {
					return m.invoke(service, paras);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalArgumentException("no method " + methodName + " with these arguments on " + serviceName);
	}

	/** The implementation of the named service interface (one instance, as the host keeps it). */
	public static synchronized Object getService(String serviceName) {
		return SERVICES.computeIfAbsent(serviceName, DispatchServiceHelper::create);
	}

	private static Object create(String serviceName) {
		try {
			Class<?> api = Class.forName(ROOT.replace('/', '.') + ".api." + serviceName);
			for (String name : classNames()) {
				Class<?> type = Class.forName(name);
				if (api.isAssignableFrom(type) && !type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
					return type.getConstructor().newInstance();
				}
			}
			throw new IllegalArgumentException("no implementation of service " + serviceName);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("unknown service " + serviceName, e);
		}
	}

	private static List<String> classNames() throws ReflectiveOperationException {
		List<String> names = new ArrayList<>();
		try {
			Enumeration<URL> urls = DispatchServiceHelper.class.getClassLoader().getResources(ROOT);
			while (urls.hasMoreElements()) {
				Path root = Paths.get(urls.nextElement().toURI());
				Path classes = root;
				for (int i = 0; i < ROOT.split("/").length; i++) {
					classes = classes.getParent();
				}
				Path base = classes;
				try (Stream<Path> files = Files.walk(root)) {
					files.map(p -> base.relativize(p).toString())
							.filter(p -> p.endsWith(".class") && !p.contains("$"))
							.map(p -> p.substring(0, p.length() - 6).replace(File.separatorChar, '.'))
							.sorted().forEach(names::add);
				}
			}
			return names;
		} catch (java.io.IOException | java.net.URISyntaxException e) {
			throw new ReflectiveOperationException(e);
		}
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		for (int i = 0; i < types.length; i++) {
			Class<?> t = types[i].isPrimitive() ? box(types[i]) : types[i];
			if (args[i] != null && !t.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> box(Class<?> primitive) {
		return java.lang.invoke.MethodType.methodType(primitive).wrap().returnType();
	}
}
