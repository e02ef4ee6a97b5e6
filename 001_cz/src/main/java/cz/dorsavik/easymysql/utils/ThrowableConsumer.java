/*
 * A Consumer-like callback whose accept may throw a checked exception of type E.
 */
package cz.dorsavik.easymysql.utils;

public interface ThrowableConsumer<T, E extends Throwable> {
    void accept(T t) throws E;
}
