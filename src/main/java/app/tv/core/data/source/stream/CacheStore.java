/*
 * Declares no methods; StreamCache implements it.
 */
package app.tv.core.data.source.stream;

public interface CacheStore {
}
