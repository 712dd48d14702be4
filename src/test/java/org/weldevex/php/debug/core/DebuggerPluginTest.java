/*
 * Starts an Equinox framework in this JVM with the runtime jars, the compiled plugin and fresh
 * copies of three platform fragments, optionally overriding one framework property. After shutdown
 * it checks that only the expected fragment's php.ini was rewritten, to a stamp line plus absolute
 * extension_dir and zend_extension entries, while the others still match their source. start
 * returns what isWin() answered, so the Windows case can assert on it.
 */
package org.weldevex.php.debug.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.Test;
import org.osgi.framework.Bundle;

/** Starts Equinox in this JVM as Eclipse does, on fresh copies of the fragments. */
public class DebuggerPluginTest {

	private static final String FRAGMENT = "org.weldevex.php.debug.debugger.";

	/**
	 * No win32 fragment is copied, so a Windows start expects every copy left untouched.
	 */
	private static final String[] PLATFORMS = { "linux.x86_64", "linux.x86", "macosx" };

	/** Checks which php.ini a start with the given property rewrote, and answers what isWin() answered. */
	private boolean start(String rewritten, String... property) throws Exception {
		// Each start gets its own configuration area and fragment copies under target, so tests do
		// not see each other's rewrites.
		Path run = Files.createTempDirectory(Paths.get("target"), "run").toAbsolutePath();
		String bundles = "org.eclipse.equinox.common.jar@2:start,org.eclipse.core.jobs.jar,org.eclipse.equinox.registry.jar,"
				+ "org.eclipse.equinox.preferences.jar,org.osgi.service.prefs.jar,org.eclipse.core.contenttype.jar,"
				+ "org.eclipse.equinox.app.jar,org.eclipse.core.runtime.jar@start,reference:file:"
				+ Paths.get("target/classes").toAbsolutePath() + "@start";
		for (String platform : PLATFORMS) {
			Path to = run.resolve(FRAGMENT + platform + "_1.0.0");
			// The plugin rewrites the copy rather than the source fragment, and waitFor makes sure
			// the copy exists before startup.
			new ProcessBuilder("cp", "-r", FRAGMENT + platform, to.toString()).start().waitFor();
			bundles += ",reference:file:" + to;
		}
		Map<String, String> config = new HashMap<>();
		// Lets startup return without running an application.
		config.put("eclipse.ignoreApp", "true");
		config.put("osgi.syspath", Paths.get("target/dependency").toAbsolutePath().toString());
		config.put("osgi.configuration.area", run.resolve("configuration").toString());
		config.put("osgi.bundles", bundles);
		if (property.length > 0) {
			config.put(property[0], property[1]);
		}
		// Startup writes the configuration into system properties, and restoring this clone keeps
		// one test's os or arch override out of the next.
		Properties system = (Properties) System.getProperties().clone();
		EclipseStarter.setInitialProperties(config);
		// Bundle ids follow install order: the system bundle is 0, the eight jars are 1 to 8, so
		// the plugin is 9.
		Bundle plugin = EclipseStarter.startup(new String[0], null).getBundle(9);
		// Loaded through the bundle so the calls reach the framework's instance, not the test
		// classpath's copy of the class.
		Class<?> activator = plugin.loadClass(DebuggerPlugin.class.getName());
		assertNotNull(activator.getMethod("getDefault").invoke(null));
		Object isWin = activator.getMethod("isWin").invoke(null);
		EclipseStarter.shutdown();
		System.setProperties(system);
		assertNull(activator.getMethod("getDefault").invoke(null));
		for (String platform : PLATFORMS) {
			Path dir = run.resolve(FRAGMENT + platform + "_1.0.0/resources/php5/");
			List<String> lines = Files.readAllLines(dir.resolve("php.ini"));
			if (platform.equals(rewritten)) {
				// Lines come out unordered, so only the stamp is checked by position.
				assertTrue(lines.remove(0).matches("#\\w{3} \\w{3} .* \\d{4}"));
				Collections.sort(lines);
				assertEquals(Arrays.asList("extension_dir=" + dir + "/ext/", "zend_extension=" + dir + "/ext/ZendDebugger.so"),
						lines);
			} else {
				assertEquals(Files.readAllLines(Paths.get(FRAGMENT + platform, "resources/php5/php.ini")), lines);
			}
		}
		return (Boolean) isWin;
	}

	@Test
	public void rewritesThisMachinesFragment() throws Exception {
		// With no override, the host is expected to resolve to the linux.x86_64 fragment.
		start("linux.x86_64");
	}

	@Test
	public void rewritesTheLinuxX86Fragment() throws Exception {
		start("linux.x86", "osgi.arch", "x86");
	}

	@Test
	public void rewritesTheMacFragment() throws Exception {
		start("macosx", "osgi.os", "macosx");
	}

	@Test
	public void leavesEveryIniAloneOnWindows() throws Exception {
		// A null platform matches none, so all three files must equal their sources.
		assertTrue(start(null, "osgi.os", "win32"));
	}
}
