/*
 * Caches CommonScreen instances by screen type and decor for the session, creating missing ones
 * through ComponentFactory. Entries are held by SoftReference, so the garbage collector may clear
 * a screen under memory pressure. The next request then builds a new one.
 */
package ru.torteza.gui2.screen;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.gui.factory.ComponentFactory;

/**
 * Стор простых экранов, в рамках сессии
 */
public class CommonScreenStore {
    
    /**
     * The key is type + "_" + decor. A null decor becomes the text "null" in the key, so
     * getScreen(type) and getScreen(type, null) share an entry.
     */
    private static final Map <String, SoftReference<CommonScreen>> SCREENS = new HashMap<>();
    
    public static CommonScreen getScreen(String type){
        return getScreen(type, null);
    }
    
    public static CommonScreen getScreen(String type, String decor){
        if (type == null || type.isEmpty()){
            return null;
        }
        // A map entry can exist while its referent has been cleared. Both a missing entry and a
        // cleared one fall through to creation.
        SoftReference<CommonScreen> ref = SCREENS.get(type+"_"+decor);
        CommonScreen cs = null; 
        if (ref != null){
            cs = ref.get();
        }
        if (cs != null){
            return cs;
        }
        
        cs = ComponentFactory.getInstance().create(type, decor);
        // A null from the factory is not cached, so the same type is tried again on each later
        // call.
        if (cs != null){
            SCREENS.put(type+"_"+decor, new SoftReference<CommonScreen>(cs));
        }
        
        return cs;        
    }
    
}
