/*
 * Loads resource bundles from UTF-8 .properties files in one fixed directory instead of the class
 * path, for use with ResourceBundle.getBundle.
 */
package i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class FileControl extends ResourceBundle.Control {

	private File base;

	public FileControl(File base) {
		if (base == null)
			throw new NullPointerException("Base not specify");
		this.base = base;
	}

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale,
			String format, ClassLoader loader, boolean reload)
			throws IllegalAccessException, InstantiationException, IOException {

		// Only the properties format is served; returning null makes getBundle skip the class
		// format and go on to the next candidate.
		if (!"java.properties".equals(format)) {
			return null;
		}

		// The package prefix is dropped: "i18n.messages" with Locale.FRANCE gives
		// "messages_fr_FR", read as base/messages_fr_FR.properties.
		String bundleName = toBundleName(baseName, locale);
		int index = bundleName.lastIndexOf('.');
		if (index != -1)
			bundleName = bundleName.substring(index + 1);

		File file = new File(base, bundleName + ".properties");

		if (file.isFile()) {
			try (InputStreamReader reader = new InputStreamReader(
					new FileInputStream(file), "UTF-8")) {
				return new PropertyResourceBundle(reader);
			}
		} else {
			return null;
		}
	}
}
