// Stands in for the scan engine's native bindings, which can't be had.
package io.anyline2.core;

/**
 * An argument that the engine can't use: a config without a known plugin type, malformed JSON.
 */
public class ArgumentException extends AnylineException {
    public ArgumentException(String message) {
        super(message);
    }
}
