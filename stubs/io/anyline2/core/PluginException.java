// Stands in for the scan engine's native bindings, which can't be had.
package io.anyline2.core;

/**
 * The plugin can't do what was asked in its current state, e.g. after it was deleted.
 */
public class PluginException extends AnylineException {
    public PluginException(String message) {
        super(message);
    }
}
