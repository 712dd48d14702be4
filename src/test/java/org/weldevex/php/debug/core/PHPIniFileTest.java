/*
 * Runs PHPIniFile on throwaway files in the order the plugin uses it: load, set the extension
 * directory, make zend_extension paths absolute, then save with a header.
 */
package org.weldevex.php.debug.core;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PHPIniFileTest {

	private Path write(String... lines) throws IOException {
		Path ini = Files.createTempDirectory("php5").resolve("php.ini");
		Files.write(ini, Arrays.asList(lines));
		return ini;
	}

	private List<String> sorted(List<String> lines) {
		Collections.sort(lines);
		return lines;
	}

	@Test
	public void rewritesTheIniAsThePluginDoes() throws IOException {
		// Expected result: the section and comment lines disappear, a=b=c keeps its second '=',
		// and ./ext/one.so becomes /opt/php5/ext/one.so.
		Path ini = write("[PHP]", "; debugger", "a=b=c", "zend_extension=./ext/one.so", "memory_limit=128M",
				"zend_extension=./ext/two.so");
		PHPIniFile phpIni = new PHPIniFile(ini.toString());
		phpIni.load();
		phpIni.setExtDir("/opt/php5/ext/");
		phpIni.changeZendDebugExtensionPathToAb("/opt/php5/");
		// The argument comes back as the first line, prefixed with '#'.
		phpIni.save("today");
		List<String> lines = Files.readAllLines(ini);
		assertEquals("#today", lines.get(0));
		// Order after the header is not fixed, so the rest is compared sorted.
		assertEquals(Arrays.asList("a=b=c", "extension_dir=/opt/php5/ext/", "memory_limit=128M",
				"zend_extension=/opt/php5/ext/one.so", "zend_extension=/opt/php5/ext/two.so"),
				sorted(lines.subList(1, lines.size())));
	}

	@Test
	public void keepsTheRestWithoutZendExtension() throws IOException {
		Path ini = write("memory_limit=128M", "display_errors=On");
		PHPIniFile phpIni = new PHPIniFile(ini.toString());
		phpIni.load();
		phpIni.changeZendDebugExtensionPathToAb("/opt/php5/");
		// A null header leaves no header line, since the whole file is compared.
		phpIni.save(null);
		assertEquals(Arrays.asList("display_errors=On", "memory_limit=128M"), sorted(Files.readAllLines(ini)));
	}

	@Test(expected = IOException.class)
	public void loadingAMissingFileFails() throws IOException {
		// The directory does not exist, so loading must fail with IOException.
		new PHPIniFile("target/no/php.ini").load();
	}
}
