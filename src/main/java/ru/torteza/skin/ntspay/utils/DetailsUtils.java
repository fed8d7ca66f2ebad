/*
 * Builds one-line detail strings for a provider or an operator from Dealer records. Each part is
 * the text of bb.getString for a key, a colon, and the upper-cased field value. Parts are joined
 * by ", ", and null or empty fields are left out.
 */
package ru.torteza.skin.ntspay.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

import ru.torteza.reference.point.Dealer;
import ru.torteza.skin.ntspay.bundle.bb;

public class DetailsUtils {
    public static String getProviderDetatis(Dealer provider, Locale locale){
        // The result stays empty unless the provider has a non-empty name; inn, address and
        // support are optional. E.g. name "abc" and inn "123" alone give the provider text, ":
        // ABC, ", the inn text and ": 123".
        String providerDetails = "";
        // setLocale runs before the name check, so it is called even when an empty string is
        // returned.
        bb.setLocale(locale);

        if(provider != null && provider.getName() != null && !provider.getName().isEmpty()) {
            StringBuilder sb = new StringBuilder();

            sb.append(bb.getString("provider")).append(": ").append(provider.getName().toUpperCase());

            if(provider.getInn() != null && !provider.getInn().isEmpty())
                sb.append(", ").append(bb.getString("inn")).append(": ").append(provider.getInn().toUpperCase());

            if(provider.getAddress() != null && !provider.getAddress().isEmpty())
                sb.append(", ").append(bb.getString("address")).append(": ").append(provider.getAddress().toUpperCase());

            if(provider.getSupport() != null && !provider.getSupport().isEmpty())
                sb.append(", ").append(bb.getString("phone")).append(": ").append(provider.getSupport().toUpperCase());

            providerDetails = sb.toString();
        }
        return providerDetails;
    }



    public static String getOperatorDetatis(Dealer operator, Dealer provider, Locale locale){
        String operatorDetails = "";
        bb.setLocale(locale);

        if(operator != null && operator.getName() != null && !operator.getName().isEmpty()) {
            StringBuilder sb = new StringBuilder();

            sb.append(bb.getString("operator")).append(": ").append(operator.getName().toUpperCase());

            if(operator.getInn() != null && !operator.getInn().isEmpty())
                sb.append(", ").append(bb.getString("inn")).append(": ").append(operator.getInn().toUpperCase());

            if(operator.getAddress() != null && !operator.getAddress().isEmpty())
                sb.append(", ").append(bb.getString("address")).append(": ").append(operator.getAddress().toUpperCase());

            if(operator.getSupport() != null && !operator.getSupport().isEmpty())
                sb.append(", ").append(bb.getString("phone")).append(": ").append(operator.getSupport().toUpperCase());

            // The contract part reads the provider, not the operator. It is appended only when the
            // provider has a non-empty contract number, and that number is not upper-cased.
            if (provider != null && provider.getContractNo()!=null && !provider.getContractNo().isEmpty()) {
                sb.append(", ").append(bb.getString("contract")).append(": ").append(provider.getContractNo());
                if(provider.getContractDate() != null){
                    // The date is written as a two-digit day and month plus a four-digit year,
                    // separated by dots, after the "from" text. A new formatter is created on each
                    // call.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                    sb.append(" ").append(bb.getString("from")).append(" ").append(sdf.format(provider.getContractDate()));
                }
            }

            operatorDetails = sb.toString();
        }
        return operatorDetails;
    }

}
