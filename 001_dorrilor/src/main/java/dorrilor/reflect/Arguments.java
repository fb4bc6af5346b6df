/*
 * Holds a call's arguments by index, both their classes and their values, and lets them be read or
 * set one at a time or all at once. ProviderClass gives an implementing class for the parameter
 * types, and Provider gives an instance.
 */
package dorrilor.reflect;

import dorrilor.core.Provider1;

public interface Arguments {
	
	int getArgumentN();
	Class<?> getArgumentClass(int argi);
	Class<?>[] getArgumentClasses(Class<?>[] buffer);
	
	Object getArgument(int argi);
	Object[] getArguments(Object[] buffer);
	void setArgument(int argi, Object obj);
	void setArguments(Object[] objs);
	
	public interface ProviderClass<A extends Arguments> extends Provider1<Class<? extends A>, Class<?>[]> {
		Class<? extends A> provide(Class<?>[] paramTypes) throws Exception;
	}
	
	public interface Provider<A extends Arguments> extends Provider1<A, Class<?>[]> {
		A provide(Class<?>[] paramTypes) throws Exception;
	}
}
