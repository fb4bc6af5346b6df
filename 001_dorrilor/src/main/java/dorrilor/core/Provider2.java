/*
 * Supplies a T from two arguments, and any exception may escape.
 */
package dorrilor.core;

public interface Provider2<T, A, B> extends ProviderBase<T> {
	T provide(A arg1, B arg2) throws Exception;
}
