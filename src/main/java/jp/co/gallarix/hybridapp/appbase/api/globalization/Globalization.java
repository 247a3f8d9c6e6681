/*
 * Exposes locale, language, country and currency data to the hybrid app's script side as named
 * no-argument methods. The constructor registers each name with its own GlobalizationHandler whose
 * numeric id picks the branch run in that handler's switch. buildLocaleInfo turns one Locale into
 * a map of codes, localised names and English names, and the handler sends lists of these maps
 * back for the locale-list methods.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Globalization extends ApiExecutor {
    /**
     * TextUtils.isEmpty is true for both null and "", so absent locale parts and missing
     * currencies never appear as keys.
     */
    public static void putIfNotEmpty(HashMap<String, Object> map, String key, String value) {
        if(!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }

    /**
     * Each part gets three entries: its code, its name in the device language and its name in
     * English. Example: Locale.JAPAN yields languageCode ja and countryCode JP plus their names,
     * and currencyCode JPY, but no script or variant keys, since those parts are empty for that
     * locale.
     */
    public static HashMap<String, Object> buildLocaleInfo(Locale locale) {

        HashMap<String, Object> map = new HashMap<>();
        putIfNotEmpty(map, "languageCode", locale.getLanguage());
        putIfNotEmpty(map, "language", locale.getDisplayLanguage());
        putIfNotEmpty(map, "language_en", locale.getDisplayLanguage(Locale.ENGLISH));
        putIfNotEmpty(map, "countryCode", locale.getCountry());
        putIfNotEmpty(map, "country", locale.getDisplayCountry());
        putIfNotEmpty(map, "country_en", locale.getDisplayCountry(Locale.ENGLISH));
        putIfNotEmpty(map, "scriptCode", locale.getScript());
        putIfNotEmpty(map, "script", locale.getDisplayScript());
        putIfNotEmpty(map, "script_en", locale.getDisplayScript(Locale.ENGLISH));
        putIfNotEmpty(map, "valiantCode", locale.getVariant());
        putIfNotEmpty(map, "valiant", locale.getDisplayVariant());
        putIfNotEmpty(map, "valiant_en", locale.getDisplayVariant(Locale.ENGLISH));
        // Extension keys are single characters such as 'u' for Unicode locale extensions; each
        // value goes into a nested map under its key as a string, added only when any exist.
        Set<Character> extensionKeys = locale.getExtensionKeys();
        if(!extensionKeys.isEmpty()) {
            HashMap<String, Object> map2 = new HashMap<>();
            Iterator<Character> iterator = extensionKeys.iterator();

            while(iterator.hasNext()) {
                Character character = iterator.next();
                String str = locale.getExtension(character);
                map2.put(character.toString(), str);
            }

            map.put("extensions", map2);
        }

        CurrencyCompat current;
        // ICU currency is used from API 24 (Android N), java.util.Currency before it; both give
        // null values for a locale without a currency, which putIfNotEmpty drops.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            current = new CurrencyCompatImpl24(locale);
        } else {
            current = new CurrencyCompatImpl(locale);
        }

        putIfNotEmpty(map, "currencyCode", current.getCurrencyCode());
        putIfNotEmpty(map, "currency", current.getDisplayName());
        putIfNotEmpty(map, "currency_en", current.getDisplayName(Locale.ENGLISH));
        putIfNotEmpty(map, "currencySymbol", current.getSymbol());
        return map;
    }

    public Globalization(Context context) {
        super(context);
        // Ids 0 to 7 must match the cases in GlobalizationHandler.invoke; id 7 lands in its
        // default branch, which lists the currency codes.
        this.registerNoArgMethod("getPreferredLanguage", new GlobalizationHandler(this, 0));
        this.registerNoArgMethod("getLocaleName", new GlobalizationHandler(this, 1));
        this.registerNoArgMethod("getCountry", new GlobalizationHandler(this, 2));
        this.registerNoArgMethod("getPreferredLanguages", new GlobalizationHandler(this, 3));
        this.registerNoArgMethod("getAvailableLocales", new GlobalizationHandler(this, 4));
        this.registerNoArgMethod("getISOCountryCodes", new GlobalizationHandler(this, 5));
        this.registerNoArgMethod("getISOLanguageCodes", new GlobalizationHandler(this, 6));
        this.registerNoArgMethod("getISOCurrencyCodes", new GlobalizationHandler(this, 7));
    }
}
