/*
 * Contract for an analytics logger: onCreate with a Context, setters whose attributes shape later
 * events, session start, resume and end markers, and onEvent for single library events.
 */
package fi.selbenix.maggio.library.event;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public interface LibraryEventLogger {
    void onCreate(Context context);

    void setGlobalAttributes(JSONObject globalAttributes);

    void addExternalAttributes(Map<String, Object> externalAttributes);

    void removeExternalAttribute(String key);

    void setSignedIn(boolean signedIn);

    void startSession();

    void resumeSession();

    void endSession();

    void onEvent(LibraryEvent libraryEvent);
}
