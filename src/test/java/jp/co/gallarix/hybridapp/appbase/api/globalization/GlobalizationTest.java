/*
 * Checks the globalization API on a device set to Japanese in Japan: language names, locale,
 * country, the single preferred-language entry and the ISO code lists. The last step sets
 * Build.VERSION.SDK_INT to 23 to take the older currency lookup path. It restores the real value
 * in finally, so later tests are not affected.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import jp.co.gallarix.hybridapp.appbase.Page;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlobalizationTest {
	@Rule public final Page page = new Page();

	private String call(String method) {
		// Keeps only the result after the double-quoted transaction id, without the closing ");".
		return page.call("globalization", method, null).replaceFirst("^.*?\"t\\d+\", ", "").replaceFirst("\\);$", "");
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void japaneseDevice() {
		page.launch(Page.launcher());
		assertEquals("\"Japanese\"", call("getPreferredLanguage"));
		assertEquals("\"ja_JP\"", call("getLocaleName"));
		assertEquals("\"JP\"", call("getCountry"));
		String preferred = call("getPreferredLanguages");
		// There is exactly one entry: a single object inside an array, with no "},{" separator.
		assertTrue(preferred, preferred.startsWith("[{") && preferred.endsWith("}]") && !preferred.contains("},{"));
		for (String field : new String[] {"\"languageCode\":\"ja\"", "\"language_en\":\"Japanese\"", "\"language\":\"日本語\"",
				"\"countryCode\":\"JP\"", "\"country_en\":\"Japan\"", "\"currencyCode\":\"JPY\"", "\"currency_en\":\"Japanese Yen\""}) {
			assertTrue(field, preferred.contains(field));
		}
		// That entry, with its brackets removed, must appear among the available locales.
		assertTrue(call("getAvailableLocales").contains(preferred.substring(1, preferred.length() - 1)));
		assertTrue(call("getISOCountryCodes").contains("\"JP\""));
		assertTrue(call("getISOLanguageCodes").contains("\"ja\""));
		assertTrue(call("getISOCurrencyCodes").contains("\"JPY\""));

		// below API 24 the java.util currency lookup serves language-only locales too
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
		try {
			String available = call("getAvailableLocales");
			assertTrue(available, available.startsWith("[{") && available.contains("\"currencyCode\":\"JPY\""));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}
}
