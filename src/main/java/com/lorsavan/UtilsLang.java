/*
 * Picks the app locale and applies it to a Context's resources. getLanguage maps a language code,
 * name or numeric id to a Locale. changeLang pushes that Locale into the JVM default and the
 * resources configuration before wrapping the Context, and isRTL tests the same Locale for
 * right-to-left script. Because the language string is the literal "en", every call takes the
 * default branch.
 */
package com.lorsavan;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import java.util.Locale;

public class UtilsLang {

    /**
     * Besides returning the wrapper, this changes process-wide state, because updateResources also
     * calls Locale.setDefault.
     */
    public static ContextWrapper changeLang(Context context){
        return updateResources(context, getLanguage());
    }

    public static boolean isRTL(){
        return isLocaleRTL(getLanguage());
    }

    private static boolean isLocaleRTL(Locale locale) {
        // Direction is judged from the first character of the locale's display name. That name is
        // rendered in the current default locale's language, so the result depends on which locale
        // is default at the time of the call.
        final int directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    private static ContextWrapper updateResources(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        conf.setLocale(locale);
        // The locale is set on the Configuration obtained from getConfiguration, and the
        // resources' configuration is then passed back to updateConfiguration together with the
        // current display metrics.
        res.updateConfiguration(res.getConfiguration(), res.getDisplayMetrics());
        // ContextWrapper delegates every call to the given context, so the wrapper holds no
        // configuration of its own.
        return new ContextWrapper(context);
    }

    public static Locale getLanguage(){
        String currentLang = "en";
        Log.d("UTILS LANG", "set language -> " + currentLang);
        Locale locale;
        // Matching ignores case through toLowerCase, and each language accepts a code, an English
        // name or a numeric id; for example "de", "german" and "2" all give Locale.GERMANY.
        switch (currentLang.toLowerCase()) {
            case "sv":
            case "swedish":
            case "7":
                locale = new Locale("sv", "SE");
                break;
            case "danish":
            case "da":
            case "8":
                locale = new Locale("da", "DK");
                break;
            case "it":
            case "italian":
            case "1":
                locale = Locale.ITALY;
                break;
            case "de":
            case "german":
            case "2":
                locale = Locale.GERMANY;
                break;
            case "fr-fr":
            case "french":
            case "3":
                locale = Locale.FRANCE;
                break;
            case "dutch":
            case "nl-nl":
            case "4":
                locale = new Locale("nl", "NL");
                break;
            case "nl-be":
            case "11":
                locale = new Locale("nl", "BE");
                break;
            case "spanish":
            case "es-es":
            case "5":
                locale = new Locale("es", "ES");
                break;
            case "romanian":
            case "ro-ro":
            case "6":
                locale = new Locale("ro", "RO");
                break;
            case "portuguese":
            case "pt-pt":
            case "9":
                locale = new Locale("pt", "PT");
                break;
            case "pt-br":
            case "brasilian":
            case "10":
                locale = new Locale("pt", "BR");
                break;
            case "nn-no":
            case "norwey":
            case "12":
                locale = new Locale("nn", "NO");
                break;
            case "nb-no":
            case "13":
                locale = new Locale("nb", "NO");
                break;
            case "ar":
            case "arabic":
            case "14":
                locale = new Locale("ar", "");
                break;

            // Any unmatched string, "en" included, falls back to English, with the region taken
            // from the default locale's country name: "Australia" gives en_AU, "United Kingdom"
            // gives en_GB, and anything else gives en_US. The names are compared as display text
            // in the default locale's language, so under a non-English default they do not match
            // and the result is en_US.
            default:
                try {
                    switch (Locale.getDefault().getDisplayCountry()) {
                        case "Australia":
                            locale = new Locale("en", "AU");
                            break;
                        case "United Kingdom":
                            locale = new Locale("en", "GB");
                            break;
                        default:
                            locale = new Locale("en", "US");
                            break;
                    }
                } catch (Exception ex){
                    locale = Locale.ENGLISH;
                }
                break;
        }
        return locale;
    }

}
