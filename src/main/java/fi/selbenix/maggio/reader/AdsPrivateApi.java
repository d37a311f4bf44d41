/*
 * Calls AdManager's non-public getAppdataNetworking method through reflection and returns its
 * result. Any failure, including a missing method or a result of the wrong type, is rethrown as an
 * IllegalStateException that wraps the cause.
 */
package fi.selbenix.maggio.reader;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.interfaces.IAppdataNetworking;

import java.lang.reflect.Method;

/**
 * Uses reflection to access non-public AdManager APIs.
 */
public class AdsPrivateApi {

    public static IAppdataNetworking getAppdataNetworking(AdManager adManager) {
        try {
            Method getAppdataNetworking = getGetAppdataNetworkingMethod();
            getAppdataNetworking.setAccessible(true);
            return (IAppdataNetworking)getAppdataNetworking.invoke(adManager);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Method getGetAppdataNetworkingMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getAppdataNetworking");
    }
}
