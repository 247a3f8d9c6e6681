/*
 * Same contract as CurrencyCompatImpl but backed by android.icu.util.Currency, which Globalization
 * uses from API 24 on. Each getter returns null when no currency is held.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import android.icu.util.Currency;

import java.util.Locale;

class CurrencyCompatImpl24 implements CurrencyCompat {
   public final Currency currency;

   public CurrencyCompatImpl24(Locale locale) {
      // No exception is caught here, unlike the java.util version; a null result from getInstance
      // is handled by the null checks in every getter.
      this.currency = Currency.getInstance(locale);
   }

   @Override
   public final String getCurrencyCode() {
      Currency currency = this.currency;
      String code;
      if (currency != null) {
         // ICU returns the same ISO 4217 code as java.util.Currency, so the currencyCode entry is
         // the same on old and new devices.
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
