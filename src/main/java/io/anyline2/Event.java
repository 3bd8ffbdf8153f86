package io.anyline2;

/**
 * Callback that the library fires with one value; apps assign an implementation to the public
 * event fields of the views and plugins.
 */
public interface Event<T> {
    void eventReceived(T value);
}
