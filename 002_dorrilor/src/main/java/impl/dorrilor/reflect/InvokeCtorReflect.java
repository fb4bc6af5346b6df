/*
 * Gives a reflective InvokeCtor: arguments go into the array from ArgumentsArray, and invoke
 * passes them to Constructor.newInstance. P returns a new instance, and PC returns this class
 * itself for callers to construct with the constructor.
 */
package impl.dorrilor.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

import dorrilor.reflect.InvokeCtor;

public final class InvokeCtorReflect<T> extends ArgumentsArray implements InvokeCtor<T>
{
	@SuppressWarnings("unchecked")
	public static <T> InvokeCtor.Provider<T> P()
	{
		return (InvokeCtor.Provider<T>)P;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> InvokeCtor.ProviderClass<T> PC()
	{
		return (InvokeCtor.ProviderClass<T>)PC;
	}
	
	@SuppressWarnings("rawtypes")
	public static final InvokeCtor.Provider P = new InvokeCtor.Provider<Object>()
	{
		public InvokeCtor<Object> provide(Constructor<Object> ctor) throws Exception
		{
			// Both providers reject non-public classes or constructors up front, since this path
			// calls the constructor through plain reflection.
			checkProvide(ctor);
			return new InvokeCtorReflect<Object>(ctor);
		}
	};
	
	public static final InvokeCtor.ProviderClass<Object> PC = new InvokeCtor.ProviderClass<Object>()
	{
		@SuppressWarnings({"unchecked", "rawtypes"})
		public Class<? extends InvokeCtor<Object>> provide(Constructor<Object> ctor) throws Exception
		{
			checkProvide(ctor);
			// The same class serves every constructor; each instance carries its own Constructor.
			return (Class)InvokeCtorReflect.class;
		}
	};
	
	private static void checkProvide(Constructor<?> ctor)
	{
		if((ctor.getDeclaringClass().getModifiers() & Modifier.PUBLIC) == 0) throw new IllegalArgumentException("Non-public class not allowed");
		
		if((ctor.getModifiers() & Modifier.PUBLIC) == 0) throw new IllegalArgumentException("Non-public constructor not allowed");
	}
	
	private final Constructor<T> ctor;
	private T result;
	
	public InvokeCtorReflect(Constructor<T> c)
	{
		super(c.getParameterTypes());
		
		this.ctor = c;
	}
	
	public Constructor<T> getProcedure()
	{
		return this.ctor;
	}
	
	public void invoke() throws Exception
	{
		// The arguments are taken from the inherited array at call time, and anything the
		// constructor throws escapes wrapped by reflection.
		this.result = this.ctor.newInstance(this.args);
	}
	
	public T getResult()
	{
		return this.result;
	}
	
	public void setResult(T r)
	{
		this.result = r;
	}
}
