/*
 * Wraps java.util.Currency for one locale and answers the CurrencyCompat getters from it. When the
 * locale has no currency, the held value is null and each getter returns null instead of throwing,
 * which Globalization.buildLocaleInfo then leaves out of its map.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import java.util.Currency;
import java.util.Locale;

class CurrencyCompatImpl implements CurrencyCompat {
   /**
    * Null when the locale had no currency; every getter checks this before delegating.
    */
   public final Currency currency;

   public CurrencyCompatImpl(Locale locale) {
      // Currency.getInstance throws IllegalArgumentException for a locale without a supported
      // country, such as a language-only locale; no currency is held then.
      Currency currency = null;
      try {
         currency = Currency.getInstance(locale);
      } catch (IllegalArgumentException ignored) {
      }
      this.currency = currency;
   }

   @Override
   public final String getCurrencyCode() {
      Currency currency = this.currency;
      String code;
      if (currency != null) {
         // The ISO 4217 code, e.g. JPY for Locale.JAPAN.
         code = currency.getCurrencyCode();
      } else {
         code = null;
      }

      return code;
   }

   @Override
   public final String getSymbol() {
      Currency currency = this.currency;
      String symbol;
      if (currency != null) {
         // The symbol is localised for the default display locale, so the same currency can show a
         // different symbol on devices set to other languages.
         symbol = currency.getSymbol();
      } else {
         symbol = null;
      }

      return symbol;
   }

   @Override
   public final String getDisplayName() {
      Currency currency = this.currency;
      String displayName;
      if (currency != null) {
         // Named in the default display locale; the overload below takes the language explicitly,
         // as the English entry in buildLocaleInfo needs.
         displayName = currency.getDisplayName();
      } else {
         displayName = null;
      }

      return displayName;
   }

   @Override
   public final String getDisplayName(Locale locale) {
      Currency currency = this.currency;
      String displayName;
      if (currency != null) {
         displayName = currency.getDisplayName(locale);
      } else {
         displayName = null;
      }

      return displayName;
   }
}
