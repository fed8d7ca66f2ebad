/*
 * Resolves message ids to localized text from a bundle loaded once for the default locale,
 * returning the id itself when any lookup fails.
 */
package ru.torteza.app.messages;

import java.util.Locale;
import java.util.ResourceBundle;

public class AppB {
	private static ResourceBundle bundle;
	
	static{
		try{
			bundle = ResourceBundle.getBundle("ru.torteza.app.messages.messages", Locale.getDefault());
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
	
	public static String get(String messageId){
		try{
			return bundle.getString(messageId);
		}catch(Throwable e){
			return messageId;
		}
	}
}
