/*
 * Callback that B invokes with the placeholder text when a message key cannot be resolved.
 */
package i18n;

public interface NoMessageListener {
	public void noMessage(String message);
}
