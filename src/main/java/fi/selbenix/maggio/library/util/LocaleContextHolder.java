package fi.selbenix.maggio.library.util;

import android.content.Context;

import java.util.Locale;

/**
 * Holds the LocaleContext that AppSetup configures with the preferred locale at start-up.
 */
public enum LocaleContextHolder {

	INSTANCE;

	private LocaleContext mLocaleContext;

	public final void configure(Context context, Locale locale) {
		mLocaleContext = new LocaleContext(context, locale);
	}

	public final LocaleContext getLocaleContext() {
		if (mLocaleContext == null) {
			throw new IllegalStateException("Instance has not been configured");
		}
		return mLocaleContext;
	}
}
