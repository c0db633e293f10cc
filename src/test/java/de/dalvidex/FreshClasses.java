package de.dalvidex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Loads the project's main classes once more, with their static state fresh, and with some
 * classpath resources replaced by the given text or hidden where the text is null.
 */
public class FreshClasses extends URLClassLoader {

    private final Map<String, String> resources;

    public FreshClasses(Map<String, String> resources) throws IOException {
        super(new URL[] {Path.of("target", "classes").toUri().toURL()}, FreshClasses.class.getClassLoader());
        this.resources = resources;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.startsWith("de.dalvidex.")) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : findClass(name);
        }
    }

    @Override
    public URL getResource(String name) {
        if (!resources.containsKey(name)) {
            return super.getResource(name);
        }
        if (resources.get(name) == null) {
            return null;
        }
        try {
            Path file = Files.createTempFile("resource", null);
            file.toFile().deleteOnExit();
            return Files.writeString(file, resources.get(name), StandardCharsets.UTF_8).toUri().toURL();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Calls the method on the class if it is static, else on a new instance; its exception is thrown as it is. */
    public Object call(String className, String methodName, Object... args) throws Exception {
        Class<?> type = loadClass(className);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                Object target = Modifier.isStatic(method.getModifiers()) ? null : type.getConstructor().newInstance();
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(className + "." + methodName);
    }
}
