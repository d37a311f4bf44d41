/*
 * Runs the downloaded ad selector script in an embedded Duktape engine and exposes its instance
 * "as" through a small set of calls. Arguments are escaped and spliced into JavaScript source
 * strings, and object results are returned as JSON text. The script can read and write global
 * parameters through a Java object bound as "window".
 */
package fi.selbenix.ads;

import com.squareup.duktape.Duktape;

import fi.selbenix.ads.interfaces.ISlotAdSelector;
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore;
import fi.selbenix.richiekit.Log;

class SlotAdSelector implements ISlotAdSelector {

    private Duktape mDuktape;

    /**
     * The script must define adSelector.getInstance(); if the script or that call throws, the
     * engine is closed and the exception reaches the caller.
     */
    SlotAdSelector(final String script, final ReadWriteKeyValueStore globalParameters) {
        mDuktape = Duktape.create();

        final AdSelectorJavaInterface javaInterface = new AdSelectorJavaInterface() {
            @Override
            public String richieGlobalParams(String key) {
                return globalParameters.get(key);
            }

            @Override
            public void setRichieGlobalParams(String key, String value, int ttl) {
                // A ttl of zero or below stores the value without an expiry.
                if (ttl > 0) {
                    globalParameters.set(key, value, ttl);
                } else {
                    globalParameters.set(key, value);
                }
            }
        };

        try {
            // Bound before the script runs, so the script can use window.richieGlobalParams while
            // it loads.
            mDuktape.set("window", AdSelectorJavaInterface.class, javaInterface);

            mDuktape.evaluate(script);
            mDuktape.evaluate("var as = adSelector.getInstance()");
        } catch (RuntimeException e) {
            mDuktape.close();
            mDuktape = null;
            throw e;
        }
    }

    // Escapes a value for use inside a quoted JavaScript string literal.
    private static String escapeJs(String value) {
        String text = String.valueOf(value);
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                builder.append('\\').append(c);
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                builder.append(String.format("\\u%04x", (int) c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    @Override
    public void release() {
        // Safe to call twice; later calls on this object find a null engine, and that exception is
        // caught and logged like any script error.
        if (mDuktape != null) {
            mDuktape.close();
            mDuktape = null;
        }
    }

    @Override
    public void setState(String state) {
        try {
            mDuktape.evaluate("as.setState('" + escapeJs(state) + "')");
        } catch (Exception e) {
            Log.error(e);
        }
    }

    @Override
    public void enableAd(String identifier) {
        Log.debug("Enabling ad: " + identifier);
        try {
            mDuktape.evaluate("as.enableAd(\"" + escapeJs(identifier) + "\")");
        } catch (Exception e) {
            Log.error(e);
        }
    }

    @Override
    public String getAdList() {
        try {
            return (String) mDuktape.evaluate("JSON.stringify(as.getAdList())");
        } catch (Exception e) {
            Log.error(e);
            return null;
        }
    }

    @Override
    public String getAd(String slotName) {
        Log.debug("slot: " + slotName);

        // The slot name goes in as an object literal, so for slot top the script gets
        // {"slotName":"top"}.
        String input = "{\"slotName\":\"" + escapeJs(slotName) + "\"}";

        try {
            Object result = mDuktape.evaluate("JSON.stringify(as.getAd(" + input + "))");
            // A null result is treated like an error: both return null, which the manager reads as
            // no ad for the slot.
            if (result != null) {
                return (String) result;
            }
        } catch (Exception e) {
            Log.error(e);
        }

        return null;
    }

    @Override
    public void adDidDisplay(String adId, String slotName) {
        Log.debug(adId + ", " + slotName);
        try {
            mDuktape.evaluate("as.didShowAdForSlot('" + escapeJs(adId) + "', '" + escapeJs(slotName) + "')");
        } catch (Exception e) {
            Log.error(e);
        }
    }

    @Override
    public void adDidNotDisplay(String adId, String slotName) {
        Log.debug(adId + ", " + slotName);
        try {
            mDuktape.evaluate("as.didNotShowAdForSlot('" + escapeJs(adId) + "', '" + escapeJs(slotName) + "')");
        } catch (Exception e) {
            Log.error(e);
        }
    }

    @Override
    public String getState() {
        try {
            return (String) mDuktape.evaluate("JSON.stringify(as.getState())");
        } catch (Exception e) {
            Log.error(e);
            return null;
        }
    }

    interface AdSelectorJavaInterface {
        String richieGlobalParams(String key);
        void setRichieGlobalParams(String key, String value, int ttl);
    }
}
