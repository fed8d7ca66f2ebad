/*
 * Resolves message text by key. It tries a bundle named by parentBundle first, then
 * "i18n.messages" read through FileControl from the directory held in message. Any failure along
 * the way is swallowed, and the lookup ends in either a caller default or the placeholder
 * "message, id=<key>". When the placeholder is used, it is first reported to the registered
 * NoMessageListener.
 */
package i18n;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public class B {

	public static Locale logLocale = Locale.getDefault();

	/**
	 * Directory holding the messages*.properties files; while it is null, every FileControl lookup
	 * fails and falls through to the fallback.
	 */
	public static File message;

	public static String parentBundle;

	private static NoMessageListener noMessageListener;

	public static void setParentBundle(String bundle) {
		parentBundle = bundle;
	}
	
	public static void setNoMessageListener(NoMessageListener listener) {
		noMessageListener = listener;
	}

	/**
	 * The parent bundle here is found by the standard class-path lookup in the default locale, not
	 * from the message directory.
	 */
	public static String get(String key) {
		if (parentBundle != null) {
			try {
				return ResourceBundle.getBundle(parentBundle).getString(
						key);
			} catch (Throwable ex1) {
			}
		}

		try {
			return ResourceBundle
					.getBundle("i18n.messages", new FileControl(message))
					.getString(key);

		} catch (Throwable ex2) {
			if (noMessageListener != null) {
				noMessageListener.noMessage("message, id=" + key);
			}
			return "message, id=" + key;
		}
	}

	/**
	 * A null locale means the default locale; unlike get(key), the parent bundle is also read from
	 * the message directory by the last segment of its name.
	 */
	public static String get(String key, Locale local) {
		if (parentBundle != null) {
			try {
				if (local != null) {
					return ResourceBundle.getBundle(parentBundle, local,
							new FileControl(message)).getString(key);
				} else {
					return ResourceBundle.getBundle(parentBundle,
							new FileControl(message)).getString(key);
				}
			} catch (Throwable ex1) {
			}
		}

		try {
			if (local != null) {
				return ResourceBundle
						.getBundle("i18n.messages", local,
								new FileControl(message)).getString(key);
			} else
				return ResourceBundle
						.getBundle("i18n.messages",
								new FileControl(message)).getString(key);

		} catch (Throwable ex2) {
			if (noMessageListener != null) {
				noMessageListener.noMessage("message, id=" + key);
			}
			return "message, id=" + key;
		}
	}

	/**
	 * Same lookup as get(key, locale), but a miss returns defs and does not notify the listener.
	 */
	public static String get(String key, Locale local, String defs) {
		if (parentBundle != null) {
			try {
				if (local != null) {
					return ResourceBundle.getBundle(parentBundle, local,
							new FileControl(message)).getString(key);
				} else {
					return ResourceBundle.getBundle(parentBundle,
							new FileControl(message)).getString(key);
				}
			} catch (Throwable ex1) {
			}
		}

		try {
			if (local != null) {
				return ResourceBundle
						.getBundle("i18n.messages", local,
								new FileControl(message)).getString(key);
			} else
				return ResourceBundle
						.getBundle("i18n.messages",
								new FileControl(message)).getString(key);

		} catch (Throwable ex2) {

			return defs;
		}
	}

	/**
	 * Uses logLocale and skips parentBundle entirely.
	 */
	public static String log(String key) {
		try {
			return ResourceBundle.getBundle("i18n.messages", logLocale, new FileControl(message)).getString(key);
		} catch (Throwable ex2) {
			if (noMessageListener != null) {
				noMessageListener.noMessage("message, id=" + key);
			}
			return "message, id=" + key;
		}
	}
}
