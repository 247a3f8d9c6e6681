/*
 * Runs the Globalization script methods: one instance per registered name, with the id set by
 * Globalization's constructor selecting what platform locale data to read. The result goes to
 * invokeSuccessCallback with the caller's callbackId. Single values are returned as strings, while
 * lists are returned as lists of strings or of maps built by Globalization.buildLocaleInfo.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import androidx.core.os.LocaleListCompat;

import android.icu.util.Currency;
import android.os.Build;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class GlobalizationHandler implements ApiExecutor.NoArgMethod {
   public final Globalization globalization;
   public final int id;

   public GlobalizationHandler(Globalization globalization, int id) {
      this.id = id;
      this.globalization = globalization;
   }

   @Override
   public final void invoke(String callbackId) {
      switch(this.id) {
      case 0:
         // Language of the default locale named in US English, e.g. Japanese for ja_JP, whatever
         // language the device itself uses.
         this.globalization.invokeSuccessCallback(callbackId, Locale.getDefault().getDisplayLanguage(Locale.US));
         break;
      case 1:
         // Locale.toString joins language, country and variant with underscores, e.g. ja_JP.
         this.globalization.invokeSuccessCallback(callbackId, Locale.getDefault().toString());
         break;
      case 2:
         // Two-letter country code, or an empty string when the default locale has none.
         this.globalization.invokeSuccessCallback(callbackId, Locale.getDefault().getCountry());
         break;
      case 3:
         ArrayList<Object> localeInfos = new ArrayList<>();
         LocaleListCompat localeList;
         // From API 24 the user's ordered list of preferred locales is read; earlier versions only
         // have the single default locale, wrapped as a one-element list.
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            localeList = LocaleListCompat.wrap(LocaleList.getDefault());
         } else {
            localeList = LocaleListCompat.create(Locale.getDefault());
         }

         int count = localeList.size();

         for(int i = 0; i < count; ++i) {
            localeInfos.add(Globalization.buildLocaleInfo(localeList.get(i)));
         }

         this.globalization.invokeSuccessCallback(callbackId, localeInfos);
         break;
      case 4:
         ArrayList<Object> availableLocaleInfos = new ArrayList<>();
         // Every locale the runtime supports gets a full buildLocaleInfo map, so this result can
         // be large.
         Locale[] availableLocales = Locale.getAvailableLocales();
         int localeCount = availableLocales.length;

         for(int index = 0; index < localeCount; ++index) {
            availableLocaleInfos.add(Globalization.buildLocaleInfo(availableLocales[index]));
         }

         this.globalization.invokeSuccessCallback(callbackId, availableLocaleInfos);
         break;
      case 5:
         // ISO 3166 two-letter country codes.
         this.globalization.invokeSuccessCallback(callbackId, Arrays.asList(Locale.getISOCountries()));
         break;
      case 6:
         // ISO 639 two-letter language codes.
         this.globalization.invokeSuccessCallback(callbackId, Arrays.asList(Locale.getISOLanguages()));
         break;
      // Reached by id 7 and by any id outside 0 to 6. The set removes duplicate codes, and the
      // list follows HashSet iteration order, so it is not sorted.
      default:
         HashSet<String> currencyCodes;
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Set<Currency> availableCurrencies = Currency.getAvailableCurrencies();
            currencyCodes = new HashSet<>();
            Iterator<Currency> iterator = availableCurrencies.iterator();

            while(iterator.hasNext()) {
               currencyCodes.add(iterator.next().getCurrencyCode());
            }
         } else {
            Set<java.util.Currency> availableCurrencies = java.util.Currency.getAvailableCurrencies();
            currencyCodes = new HashSet<>();
            Iterator<java.util.Currency> iterator = availableCurrencies.iterator();

            while(iterator.hasNext()) {
               currencyCodes.add(iterator.next().getCurrencyCode());
            }
         }

         this.globalization.invokeSuccessCallback(callbackId, new ArrayList<>(currencyCodes));
      }

   }
}
