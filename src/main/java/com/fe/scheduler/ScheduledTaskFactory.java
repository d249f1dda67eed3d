package com.fe.scheduler;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/**
 * Builds tasks by their uid. The task classes are not listed anywhere: the class path is scanned
 * once, in the manner of the websocket Help command, for the classes of this package and its
 * subpackages that extend ScheduledTask and have a public no-arg constructor. Each is built once
 * to read its uid, and the uid -> class map is kept for the life of the class loader.
 */
public class ScheduledTaskFactory {

	private static Logger log = Logger.getLogger(ScheduledTaskFactory.class);

	/**
	 * Null until the first lookup has scanned the class path.
	 */
	private static Map<String, Class<? extends ScheduledTask>> tasks = null;

	public ScheduledTaskFactory() {
	}

	/**
	 * @return a new instance of the task with this uid, or null when no task has it or it could
	 *         not be built
	 */
	public ScheduledTask getTask(String taskuid) {
		if (taskuid == null)
			return null;

		Class<? extends ScheduledTask> taskClass = getTasks().get(taskuid);
		if (taskClass == null) {
			log.warn("No scheduled task found for uid:" + taskuid);
			return null;
		}
		try {
			return taskClass.getConstructor().newInstance();
		} catch (Throwable e) {
			log.error("Error while creating task:" + taskuid + " class:" + taskClass.getName() + " e:" + e.getMessage());
			return null;
		}
	}

	private static synchronized Map<String, Class<? extends ScheduledTask>> getTasks() {
		if (tasks == null) {
			tasks = Collections.unmodifiableMap(scanTasks());
		}
		return tasks;
	}

	/**
	 * Classes are visited in name order, so when two tasks share a uid the first name wins every
	 * time (the duplicate is logged).
	 */
	private static Map<String, Class<? extends ScheduledTask>> scanTasks() {
		Map<String, Class<? extends ScheduledTask>> found = new HashMap<String, Class<? extends ScheduledTask>>();

		ClassLoader classLoader = ScheduledTask.class.getClassLoader();
		String basePackage = ScheduledTask.class.getPackage().getName();

		TreeSet<String> classNames = new TreeSet<String>();
		try {
			collectClassNames(classLoader, basePackage, classNames);
		} catch (Exception e) {
			log.error("Error while scanning package:" + basePackage + " e:" + e.getMessage());
		}

		for (String className : classNames) {
			Class<?> loaded = null;
			try {
				// not initialised: only the classes that turn out to be tasks are run
				loaded = Class.forName(className, false, classLoader);
			} catch (Throwable e) {
				// A class that fails to load is only logged and left out.
				log.debug("Skipping class:" + className + " e:" + e);
				continue;
			}

			if (!ScheduledTask.class.isAssignableFrom(loaded) || loaded.isInterface()
					|| Modifier.isAbstract(loaded.getModifiers()) || !Modifier.isPublic(loaded.getModifiers()))
				continue;

			Class<? extends ScheduledTask> taskClass = loaded.asSubclass(ScheduledTask.class);
			Constructor<? extends ScheduledTask> constructor = null;
			try {
				constructor = taskClass.getConstructor();
			} catch (NoSuchMethodException e) {
				// base classes of a group, built by their subclasses with a name and uid
				continue;
			} catch (Throwable e) {
				log.debug("Skipping class:" + className + " e:" + e);
				continue;
			}

			try {
				ScheduledTask task = constructor.newInstance();
				String uid = task.getUid();
				if (uid == null || uid.equals("")) {
					log.warn("Task class without uid:" + className);
				} else if (found.containsKey(uid)) {
					log.warn("Task uid:" + uid + " of " + className + " is already used by " + found.get(uid).getName() + ", ignored");
				} else {
					found.put(uid, taskClass);
					log.debug("Task found uid:" + uid + " name:" + task.getName() + " class:" + className);
				}
			} catch (Throwable e) {
				log.error("Error while creating task class:" + className + " e:" + e);
			}
		}
		return found;
	}

	/**
	 * Adds the names of all classes under the package, from directories and from jars.
	 */
	private static void collectClassNames(ClassLoader classLoader, String packageName, TreeSet<String> classNames) throws Exception {
		String packagePath = packageName.replace('.', '/');
		Set<String> scannedJars = new HashSet<String>();
		Enumeration<URL> urls = classLoader.getResources(packagePath);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			try {
				if ("file".equalsIgnoreCase(url.getProtocol())) {
					collectFromDirectory(toFile(url), packageName, classNames);
				} else {
					URLConnection connection = url.openConnection();
					if (connection instanceof JarURLConnection) {
						connection.setUseCaches(false);
						JarFile jar = ((JarURLConnection) connection).getJarFile();
						try {
							scannedJars.add(new File(jar.getName()).getCanonicalPath());
							collectFromJar(jar, packagePath, classNames);
						} finally {
							jar.close();
						}
					} else {
						log.warn("Can't scan for tasks in:" + url);
					}
				}
			} catch (Exception e) {
				log.error("Error while scanning:" + url + " e:" + e.getMessage());
			}
		}

		// A jar built without directory entries is not returned by getResources, so the jar
		// holding ScheduledTask itself is always scanned.
		try {
			CodeSource codeSource = ScheduledTask.class.getProtectionDomain().getCodeSource();
			if (codeSource != null && codeSource.getLocation() != null
					&& "file".equalsIgnoreCase(codeSource.getLocation().getProtocol())) {
				File location = toFile(codeSource.getLocation());
				if (location.isFile() && !scannedJars.contains(location.getCanonicalPath())) {
					JarFile jar = new JarFile(location);
					try {
						collectFromJar(jar, packagePath, classNames);
					} finally {
						jar.close();
					}
				}
			}
		} catch (Exception e) {
			log.error("Error while scanning the jar of ScheduledTask e:" + e.getMessage());
		}
	}

	private static File toFile(URL url) throws Exception {
		try {
			return new File(url.toURI());
		} catch (Exception e) {
			return new File(URLDecoder.decode(url.getPath(), "UTF-8"));
		}
	}

	private static void collectFromDirectory(File dir, String packageName, TreeSet<String> classNames) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			if (files[i].isDirectory()) {
				collectFromDirectory(files[i], packageName + "." + name, classNames);
			} else if (name.endsWith(".class")) {
				classNames.add(packageName + "." + name.substring(0, name.length() - ".class".length()));
			}
		}
	}

	private static void collectFromJar(JarFile jar, String packagePath, TreeSet<String> classNames) {
		String prefix = packagePath + "/";
		for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
			String name = entries.nextElement().getName();
			if (name.startsWith(prefix) && name.endsWith(".class")) {
				classNames.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
			}
		}
	}
}
