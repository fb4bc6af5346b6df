/*
 * Supplies a T from three arguments, and any exception may escape.
 */
package dorrilor.core;

public interface Provider3<T, A, B, C> extends ProviderBase<T> {
	T provide(A arg1, B arg2, C arg3) throws Exception;
}
