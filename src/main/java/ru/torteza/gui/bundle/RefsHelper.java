/*
 * Resolves localized text for service types and services. A null argument gives a placeholder
 * filled with "?". Otherwise the langs map is tried first with "language_country" (for example
 * "ru_RU") and then with the bare language ("ru"). If both miss, a new entry is built from the
 * object's own default fields and tagged with the requested language.
 */
package ru.torteza.gui.bundle;

import java.util.Locale;

import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLang;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.reference.service.ServiceTypeLang;

public class RefsHelper {
	public static ServiceTypeLang get(ServiceType st, Locale locale){

		if(locale == null || st == null)
			return new ServiceTypeLang("?", "?", "?");
		
		if(st.getLangs() != null){
			
			ServiceTypeLang stl = st.getLangs().get(locale.getLanguage() + "_" + locale.getCountry());
			
			if(stl != null)
				return stl;
			
			stl = st.getLangs().get(locale.getLanguage());
			
			if(stl != null)
				return stl;
		}
		
		return new ServiceTypeLang(locale.getLanguage(), st.getName(), st.getInvitation());
	}
	
	public static ServiceLang get(Service s, Locale l){

		if(s == null || l == null)
			return new ServiceLang("?", "?", "?", "?", "?");
		
		if(s.getLangs() != null){

			ServiceLang sl = s.getLangs().get(l.getLanguage() + "_" + l.getCountry());
			
			if(sl != null)
				return sl;
			
			sl = s.getLangs().get(l.getLanguage());
			
			if(sl != null)
				return sl;
		}
		
		return new ServiceLang(l.getLanguage(), s.getName(), s.getPrintName(), s.getPrintText(), s.getWarning());
		
	}
	
	
}
