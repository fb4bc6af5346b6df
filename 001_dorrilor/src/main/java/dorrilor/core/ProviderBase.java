/*
 * Common supertype of Provider0 to Provider4, declaring no methods of its own.
 */
package dorrilor.core;

public interface ProviderBase<T> {
}
