/*
 * Keeps one process-wide ResourceBundle named "input", loaded through FileControl from
 * resources/i18n under the app home. setLocale must run before getString, because until then
 * bundle is null and each lookup fails into the notifier branch.
 */
package ru.torteza.gui.bundle;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.system.util.PathUtils;

public class exbb {
	private static FileControl control = new FileControl(new File(PathUtils.getAppHome(), "/resources/i18n/"));
	private static Locale locale;
	private static ResourceBundle bundle;
	
	public static void setLocale(Locale locale){
		
		try{
			if(locale == null)
				locale = Locale.getDefault();
			
			// The bundle is reloaded only when the locale changes; a null locale means the JVM
			// default.
			if(!locale.equals(exbb.locale)){
				exbb.locale = locale;
				bundle = ResourceBundle.getBundle("input", locale, control);
			}
		}catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	public static String getString(String id){
		
		if(id == null || id.isEmpty())
			return null;
		
		try{
			// If the loaded bundle has no language (the base file was used) and the requested
			// language differs from the default, return null instead of base text.
			if((bundle.getLocale() == null || bundle.getLocale() != null && bundle.getLocale().getLanguage().isEmpty()) &&
					Locale.getDefault() != null &&
					locale != null &&
					!Locale.getDefault().getLanguage().equals(locale.getLanguage())){
				return null;
			}
			return bundle.getString(id);
		}catch (Throwable ex) {

			if(ProblemNotifier.getDefaultNotifier() != null)
				ProblemNotifier.getDefaultNotifier().onProblemOnce("No Message: " + id + "," + locale);
		}
		return null;
		
	}
}
