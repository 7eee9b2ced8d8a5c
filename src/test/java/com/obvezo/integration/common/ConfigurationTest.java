package com.obvezo.integration.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * tm1.cfg as the host places it: beside the library's jar, read once when the configuration is first used.
 */
public class ConfigurationTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Loads a class of the common package anew, from a jar in a new folder that holds this tm1.cfg. */
	private Class<?> loadBesideConfig(String config, String className) throws Exception {
		File dir = folder.newFolder();
		Files.write(new File(dir, "tm1.cfg").toPath(), config.getBytes("UTF-8"));
		File jar = new File(dir, "tm1-integration.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		// Copies the common package's compiled classes from the build output, so the build must
		// run before this test.
		for (File classFile : new File("target/classes/com/obvezo/integration/common").listFiles()) {
			out.putNextEntry(new JarEntry("com/obvezo/integration/common/" + classFile.getName()));
			out.write(Files.readAllBytes(classFile.toPath()));
		}
		out.close();
		// With a null parent, the classes come only from this jar and not from the test's
		// classpath. Each call therefore gets fresh static state and reads the tm1.cfg beside its
		// own jar.
		return new URLClassLoader(new URL[] { jar.toURI().toURL() }, null).loadClass(className);
	}

	@Test
	public void aLineWithoutACommaIsSkipped() throws Exception {
		Class<?> configuration = loadBesideConfig("verbose\nlog_level,DEBUG\n", ConfigurationManager.class.getName());
		// Called through reflection because the class belongs to another loader and cannot be cast
		// to the test's types.
		assertEquals("DEBUG", configuration.getMethod("getValue", String.class).invoke(null, "log_level"));
	}

	@Test
	public void aLogLevelInLowerCaseTraces() throws Exception {
		File logDir = folder.newFolder();
		Class<?> tracing = loadBesideConfig("write_log," + logDir + "\nlog_level,debug\n", TracerManager.class.getName());
		tracing.getMethod("traceDebug", Class.class, String.class).invoke(null, tracing, "traced");
		File[] logs = logDir.listFiles();
		// One log file is expected in the write_log folder, holding the DEBUG line.
		assertEquals(1, logs.length);
		assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("[DEBUG]"));
		// an unknown level traces nothing, and the call still returns
		logDir = folder.newFolder();
		tracing = loadBesideConfig("write_log," + logDir + "\nlog_level,verbose\n", TracerManager.class.getName());
		tracing.getMethod("traceError", Class.class, String.class).invoke(null, tracing, "traced");
		assertEquals(0, logDir.listFiles().length);
	}
}
