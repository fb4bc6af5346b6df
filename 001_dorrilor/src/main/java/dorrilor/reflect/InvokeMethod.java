/*
 * Invokes a Method on a settable target object of type T, giving a result of type R. Its providers
 * return a class or an instance for a Method.
 */
package dorrilor.reflect;

import java.lang.reflect.Method;

public interface InvokeMethod<T, R> extends Invoking<Method, R> {
	
	T getObject();
	void setObject(T obj);
	
	public interface ProviderClass<T, R> extends Invoking.ProviderClass<Method, R> {
		Class<? extends InvokeMethod<T, R>> provide(Method method) throws Exception;
	}
	
	public interface Provider<T, R> extends Invoking.Provider<Method, R> {
		InvokeMethod<T, R> provide(Method method) throws Exception;
	}
}
