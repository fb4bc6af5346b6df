/*
 * Supplies a value of type T from one argument of type A.
 */
package dorrilor.core;

public interface Provider1<T, A> extends ProviderBase<T> {
	T provide(A arg1) throws Exception;
}
