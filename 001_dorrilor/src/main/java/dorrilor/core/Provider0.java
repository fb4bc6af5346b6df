/*
 * Supplies a value of type T from no arguments, possibly throwing.
 */
package dorrilor.core;

public interface Provider0<T> extends ProviderBase<T> {
	T provide() throws Exception;
}
