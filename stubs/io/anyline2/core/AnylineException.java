// Stands in for the scan engine's native bindings, which can't be had.
package io.anyline2.core;

/**
 * Failure reported by the engine; reason() is a JSON object string {"reason": "..."}, as
 * PluginCallback.onError expects it.
 */
public class AnylineException extends Exception {
    public AnylineException(String message) {
        super(message);
    }

    public String reason() {
        try {
            return new org.json.JSONObject().put("reason", String.valueOf(getMessage())).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
