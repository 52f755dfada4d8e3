package com.dormelia.android;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Every id that aapt gives the resources in res/ is the one the first commit's R.java holds. */
public class ResourceIdsTest {
	/**
	 * Matches either a class name or an int constant with a hex value. Each constant is keyed by
	 * the latest class seen, e.g. "id.tv_title".
	 */
	private static final Pattern CLASS = Pattern.compile("class (\\w+)|int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+);");

	private static Map<String, String> constants(Path file) throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		Matcher m = CLASS.matcher(new String(Files.readAllBytes(file), "UTF-8"));
		String type = "";
		while (m.find()) {
			if (m.group(1) != null) {
				type = m.group(1);
			} else {
				// Lower-cased so that 0x7F and 0x7f compare equal.
				map.put(type + "." + m.group(2), m.group(3).toLowerCase());
			}
		}
		return map;
	}

	@Test
	public void aaptIdsMatchRJava() throws Exception {
		Path rel = Paths.get("com/dormelia/android/R.java");
		Map<String, String> compiled = constants(Paths.get("src/main/java").resolve(rel));
		// aapt.gen.dir must be set by the build. Without it Paths.get receives null and the test
		// throws.
		Map<String, String> aapt = constants(Paths.get(System.getProperty("aapt.gen.dir")).resolve(rel));
		// Only aapt's names are checked, so extra constants in R.java pass. A name that R.java
		// lacks compares against null and fails.
		for (Map.Entry<String, String> e : aapt.entrySet()) {
			assertEquals(e.getKey(), compiled.get(e.getKey()), e.getValue());
		}
	}
}
