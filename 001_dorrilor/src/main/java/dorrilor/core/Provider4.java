/*
 * Supplies a T from four arguments, and any exception may escape.
 */
package dorrilor.core;

public interface Provider4<T, A, B, C, D> extends ProviderBase<T> {
	T provide(A arg1, B arg2, C arg3, D arg4) throws Exception;
}
