/*
 * Calls non-public members of AdManager and reads the UserAgent INSTANCE enum constant through
 * reflection, giving the rest of the library a public entry point to them. Each public method
 * pairs with a package-private lookup that only returns the Method, so lookup and invocation stay
 * separate. invalidate only logs failures, while every other call wraps them in
 * IllegalStateException, so a changed signature in the ads library shows up as a runtime error
 * rather than a compile error.
 */
package fi.selbenix.maggio.library.util;

import android.app.Application;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.ads.interfaces.IUserAgent;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.StorageOption;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AdsPrivateApi {

    public static void invalidate(final AdManager adManager) {
        try {
            // A failure here or inside the invoked method, which arrives wrapped in
            // InvocationTargetException, is logged and swallowed, so callers never see it.
            final Method method = getInvalidateMethod();
            method.setAccessible(true);
            method.invoke(adManager);
        } catch (final Exception e) {
            Log.error(e);
        }
    }

    /* package */ static Method getInvalidateMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("invalidate");
    }

    public static AdManager createAdManager(final Application application, final String configStoreUri,
                                            final StorageOption storageOption, final IAppdataNetworking networking) {
        try {
            final Method method = getAdManagerFactory();
            method.setAccessible(true);
            // The null receiver means create must be static; the arguments follow the order of the
            // parameter types listed in getAdManagerFactory.
            return (AdManager) method.invoke(null, application, configStoreUri, storageOption, networking);
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /* package */ static Method getAdManagerFactory() throws Exception {
        return AdManager.class.getDeclaredMethod("create", Application.class, String.class, StorageOption.class,
                IAppdataNetworking.class);
    }

    public static IUserAgent getUserAgentInstance() {
        try {
            final Class<?> adManagerClass = Class.forName("fi.selbenix.ads.UserAgent");
            // getField finds public fields only, so a non-public INSTANCE fails here and is
            // reported as IllegalStateException.
            final Field field = adManagerClass.getField("INSTANCE");

            if (!field.isEnumConstant()) {
                throw new IllegalStateException("INSTANCE is not enum constant");
            }

            field.setAccessible(true);
            // For a static field the object argument to get is ignored.
            return (IUserAgent) field.get(adManagerClass);
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }

    }

    public static File getMraidFile(final AdManager adManager) {
        if (adManager == null) {
            // A null manager yields null instead of an exception, unlike the failure paths below.
            return null;
        }

        try {
            final Method method = getGetMraidFileMethod();
            method.setAccessible(true);
            return (File) method.invoke(adManager);
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /* package */ static Method getGetMraidFileMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getMraidFile");
    }

    public static void getUserToken(final AdManager adManager, final IAnalyticsUserTokenDownloader.TokenListener tokenListener) {
        try {
            final Method method = getGetUserTokenMethod();
            method.setAccessible(true);
            method.invoke(adManager, tokenListener);
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /* package */ static Method getGetUserTokenMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getUserToken", IAnalyticsUserTokenDownloader.TokenListener.class);
    }
}
