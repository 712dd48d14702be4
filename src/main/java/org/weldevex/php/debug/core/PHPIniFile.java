/*
 * Reads a php.ini-style file into a table of key-to-values, lets callers override extension_dir
 * and rewrite zend_extension paths, then writes the table back over the same file. Callers are
 * expected to call load before the edits and save last. Save rebuilds the file from the table
 * alone, so lines without '=' and blank values are dropped, and keys come out in hash table order
 * rather than their original order.
 */
package org.weldevex.php.debug.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class PHPIniFile {
	
	private static final String EXTENSION_DIR = "extension_dir";

	private static final String ZEND_EXTENSION = "zend_extension";
	
	private String file;

	/**
	 * Each key maps to all values seen for it, in file order, so repeated keys such as several
	 * zend_extension lines are kept.
	 */
	private Hashtable<String, List<String>> props = new Hashtable<String, List<String>>();
	
	public PHPIniFile(String file) {
		this.file = file;
	}
	
	/**
	 * Replaces every earlier extension_dir entry with this single value.
	 */
	public void setExtDir(String path) {
		List<String> values = new ArrayList<String>();
		values.add(path);
		props.put(EXTENSION_DIR, values);
	}

	public void load() throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		if (reader != null) {
			String line = null;
			while ((line = reader.readLine()) != null) {
				// A line without '=' keeps its key but gets a null value, which save never writes.
				// The value is everything after the first '='. Keys are not trimmed.
				String[] splitted = line.split("=", 2);
				if (splitted.length > 0) {
					String key = splitted[0];
					String value = null;
					if (splitted.length == 2) {
						value = splitted[1];
					}
					if (key != null && !"".equals(key.trim())) {
						put(key, value);
					}
				}
			}
			reader.close();
		}
	}

	/**
	 * Appends to the key's list, creating the list on first use.
	 */
	private void put(String key, String value) {
		List<String> values = props.get(key);
		if (values == null) {
			values = new ArrayList<String>();
		}
		values.add(value);
		props.put(key, values);
	}

	public void changeZendDebugExtensionPathToAb(String path) {
		List<String> values = props.get(ZEND_EXTENSION);
		List<String> newValues = new ArrayList<String>();
		if (values == null) {
			return;
		}
		for (String value : values) {
			// Every "./" in the value is replaced, not only a leading one: "./ZendDebugger.so"
			// with path "/opt/php5/" becomes "/opt/php5/ZendDebugger.so".
			newValues.add(value.replace("./", path));
		}
		props.put(ZEND_EXTENSION, newValues);
	}
	
	public void save(String comment) throws IOException {
		if (props != null) {
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			if (comment != null) {
				writer.append("#").append(comment);
				writer.newLine();
			}
			Set<String> keys = props.keySet();
			for (String key : keys) {
				List<String> values = props.get(key);
				if (values.size() == 0) {
					StringBuffer line = new StringBuffer();
					line.append(key);
					writer.append(line);
					writer.newLine();
				}
				for (String value : values) {
					StringBuffer line = new StringBuffer();
					// Null values from lines without '=' and blank values are skipped, so such
					// keys vanish from the output.
					if (value != null && !"".equals(value.trim())) {
						line.append(key).append("=").append(value);
						writer.append(line);
						writer.newLine();
					}
				}
			}
			writer.flush();
			writer.close();
		}
	}

}
