/*
 * Read-only view of a locale's currency: its code, symbol and display names.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import java.util.Locale;

interface CurrencyCompat {
   public String getCurrencyCode();
   
   public String getSymbol();
   
   public String getDisplayName();
   
   public String getDisplayName(Locale locale);
}
