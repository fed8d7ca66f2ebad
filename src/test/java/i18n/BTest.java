/*
 * Checks that i18n.B reads bundles from the folder in B.message and falls back from the en bundle
 * to the base bundle for a key only the base has. For an unknown key it returns a "message, id="
 * text, or the given default. Only the lookup without a default is reported to the no-message
 * listener.
 */
package i18n;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

public class BTest {

	@Test
	public void looksUpMessagesFromTheFolderAndFallsBackForAMissingKey() throws Exception {
		File dir = Files.createTempDirectory("messages").toFile();
		Files.write(new File(dir, "messages.properties").toPath(),
				"hello=Привет\nonly.base=база\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "messages_en.properties").toPath(),
				"hello=Hello\n".getBytes(StandardCharsets.UTF_8));
		// The JDK bundle cache is cleared so that bundles loaded earlier from another folder are
		// not reused here.
		ResourceBundle.clearCache();
		B.message = dir;
		B.parentBundle = null;
		List<String> missed = new ArrayList<String>();
		B.setNoMessageListener(missed::add);

		assertEquals("Hello", B.get("hello", Locale.ENGLISH));
		assertEquals("база", B.get("only.base", Locale.ENGLISH));
		assertEquals("message, id=absent", B.get("absent"));
		assertEquals("default", B.get("absent", Locale.ENGLISH, "default"));
		assertEquals(1, missed.size());
		assertEquals("message, id=absent", missed.get(0));
	}
}
