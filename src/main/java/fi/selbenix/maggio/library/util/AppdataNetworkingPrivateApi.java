/*
 * Creates the ads library's AppdataNetworking by class name through its declared Context
 * constructor, making that constructor accessible first so a non-public one can be used. Lookup
 * and instantiation failures, including exceptions thrown by the constructor, are rethrown as
 * IllegalStateException.
 */
package fi.selbenix.maggio.library.util;

import android.content.Context;

import fi.selbenix.ads.interfaces.IAppdataNetworking;

import java.lang.reflect.Constructor;

public class AppdataNetworkingPrivateApi {

    public static IAppdataNetworking createAppdataNetworking(Context context) {
        try {
            final Constructor<?> constructor = getAppdataNetworkingConstructor();
            constructor.setAccessible(true);
            return (IAppdataNetworking) constructor.newInstance(context);
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /* package */ static Constructor<?> getAppdataNetworkingConstructor() throws Exception {
        return getAppdataNetworkingClass().getDeclaredConstructor(Context.class);
    }

    /* package */ static Class<?> getAppdataNetworkingClass() throws Exception {
        return Class.forName("fi.selbenix.ads.AppdataNetworking");
    }
}
