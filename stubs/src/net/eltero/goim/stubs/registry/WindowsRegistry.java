/*
 * Stand-in for the Windows registry, which game auto-detection reads: values come from a .reg
 * file as regedit exports it ("Windows Registry Editor Version 5.00", UTF-16 or UTF-8), whose
 * path is the system property goim.registry.file. ini4j's Reg does the reading.
 */
package net.eltero.goim.stubs.registry;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.ini4j.Reg;

/**
 * Reads one registry value; key and value names are compared without case, as Windows does.
 */
public class WindowsRegistry {

	public static final String FILE_PROPERTY = "goim.registry.file";

	/**
	 * Returns the value (string values unescaped, dwords as decimal text) of valueName under key,
	 * a full key such as HKEY_LOCAL_MACHINE\SOFTWARE\Activision\Call of Duty; null when the
	 * setting is missing, the file cannot be read or it holds no such value.
	 */
	public static String getValue(String key, String valueName) {
		String path = System.getProperty(FILE_PROPERTY);
		if (path == null)
			return null;
		try {
			byte[] bytes = Files.readAllBytes(new File(path).toPath());
			// regedit writes UTF-16 with a byte order mark; hand-written files are mostly UTF-8
			String text = bytes.length > 1 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe
					? new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE)
					: new String(bytes, StandardCharsets.UTF_8);
			Reg reg = new Reg(new StringReader(text));
			for (String keyName : reg.keySet()) {
				if (!keyName.equalsIgnoreCase(key))
					continue;
				Reg.Key regKey = reg.get(keyName);
				for (String name : regKey.keySet()) {
					if (name.equalsIgnoreCase(valueName))
						return regKey.get(name);
				}
			}
		} catch (IOException e) {
			System.err.println("Registry stand-in cannot read " + path + ": " + e);
		}
		return null;
	}
}
