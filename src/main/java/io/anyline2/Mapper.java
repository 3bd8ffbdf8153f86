package io.anyline2;

/**
 * Converts a value of one type into another.
 */
public interface Mapper<A, B> {
    B map(A value);
}
