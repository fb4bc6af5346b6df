/*
 * Invokes a constructor whose result is the new T. Its providers give an implementing class or an
 * instance for a Constructor.
 */
package dorrilor.reflect;

import java.lang.reflect.Constructor;

public interface InvokeCtor<T> extends Invoking<Constructor<T>, T> {
	
	public interface ProviderClass<T> extends Invoking.ProviderClass<Constructor<T>, T> {
		Class<? extends InvokeCtor<T>> provide(Constructor<T> method) throws Exception;
	}
	
	public interface Provider<T> extends Invoking.Provider<Constructor<T>, T> {
		InvokeCtor<T> provide(Constructor<T> method) throws Exception;
	}
}
