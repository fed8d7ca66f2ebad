/*
 * Keeps one process-wide resource bundle for this skin's messages and serves strings from it.
 * Until setLocale runs, the bundle is null and every lookup takes its fallback path. Lookups never
 * throw.
 */
package ru.torteza.skin.ntspay.bundle;

import java.util.Locale;
import java.util.ResourceBundle;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.bundle.FileControl;

public class bb {
  public static FileControl control;
  private static Locale locale;
  private static ResourceBundle bundle;

  public static void setLocale(Locale locale){
    try {
      // A null argument means the JVM default locale. A locale equal to the current one skips the
      // reload.
      if(locale==null) locale = Locale.getDefault();
      if(!locale.equals(bb.locale)){
        // The locale is recorded before loading. If loading then fails, a repeat call with that
        // locale does not retry, and the previous bundle stays.
        bb.locale = locale;
        bundle = ResourceBundle.getBundle("ru.torteza.skin.ntspay.bundle.messages", locale, control);
      }
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  public static ResourceBundle getBundle() {
    return bundle;
  }

  public static Locale getLocale() {
    return locale;
  }

  public static String getString(String id){
    try {
      return bundle.getString(id);
    }
    catch (Throwable ex) {
      if(ProblemNotifier.getDefaultNotifier()!=null)
        ProblemNotifier.getDefaultNotifier().onProblemOnce("No Message: "+id+","+locale);
      // With no bundle or no such key, the result is the id joined to the locale, e.g.
      // "title,en_US". The problem is also reported if a default notifier exists.
      return id+","+locale;
    }
  }

  public static String getString(String id, String defaultValue){
    try {
      return bundle.getString(id);
    }
    catch (Throwable ex) {
      // Quiet variant: it makes no report and returns the caller's default on any failure,
      // including a null bundle.
      return defaultValue;
    }
  }

}
