/*
 * Finds the bundled PHP directory of a platform-specific debugger fragment when the plugin starts,
 * and rewrites its php.ini so the extension directory and Zend extension entries point at that
 * directory's absolute location. The singleton instance is set in the constructor and cleared on
 * stop. Static helpers classify the running OS and architecture to choose the fragment.
 */
package org.weldevex.php.debug.core;

import java.net.URL;
import java.util.Date;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class DebuggerPlugin extends Plugin {
	
	/**
	 * Shared instance returned by getDefault; it is null after stop.
	 */
	private static DebuggerPlugin plugin;
	
	public DebuggerPlugin() {
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// This stays null on any OS other than Linux or macOS, which skips the php.ini rewrite
		// entirely.
		String fragmentId = null;
		if (isLinux()) {
			if (is64Arch()) {
				fragmentId = "org.weldevex.php.debug.debugger.linux.x86_64";
			} else {
				fragmentId = "org.weldevex.php.debug.debugger.linux.x86";
			}
		}
		if (isMac()) {
			fragmentId = "org.weldevex.php.debug.debugger.macosx";
		}
		if (fragmentId != null) {
			URL url = FileLocator.find(Platform.getBundle(fragmentId), new Path("resources/php5"), null);
			// Resolving turns the bundle-relative URL into a local file URL, so getFile yields a
			// filesystem path.
			URL resolved = FileLocator.resolve(url);
			String fileName = resolved.getFile();

			String phpIniFile = fileName + "/php.ini";
			PHPIniFile phpIni = new PHPIniFile(phpIniFile);
			phpIni.load();
			phpIni.setExtDir(fileName + "ext/");
			phpIni.changeZendDebugExtensionPathToAb(fileName);
			// The current date is written as a leading comment line of the saved file.
			phpIni.save((new Date()).toString());
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		plugin = null;
	}

	public static DebuggerPlugin getDefault() {
		return plugin;
	}	

	public static boolean isWin() {
		return Platform.getOS().equals(Platform.WS_WIN32);
	}
	
	public static boolean isLinux() {
		return Platform.getOS().equals(Platform.OS_LINUX);
	}

	public static boolean isMac() {
		return Platform.getOS().equals(Platform.OS_MACOSX);
	}

	/**
	 * Matches any architecture string containing "64", such as "x86_64".
	 */
	public static boolean is64Arch() {
		return Platform.getOSArch().contains("64");
	}
}
