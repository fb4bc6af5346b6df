/*
 * Implements InvokeMethod with plain java.lang.reflect calls. It keeps the Method, a receiver and
 * the last result, and invoke() passes the argument array inherited from ArgumentsArray to
 * Method.invoke. Both providers refuse methods that are not public or whose declaring class is not
 * public. P creates a new instance per call, while PC returns this class itself.
 */
package impl.dorrilor.reflect;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import dorrilor.reflect.InvokeMethod;

public final class InvokeMethodReflect<T, R> 
extends ArgumentsArray implements InvokeMethod<T, R> {

	public static <T, R> InvokeMethod.Provider<T, R> P() {
		return  (InvokeMethod.Provider<T, R>) P;
	}
	
	@SuppressWarnings({"unchecked"})
	public static <T, R> InvokeMethod.ProviderClass<T, R> PC() {
		return  (InvokeMethod.ProviderClass<T, R>) PC;
	}
	
	public static final InvokeMethod.Provider P = new InvokeMethod.Provider<Object, Object>() {
		public InvokeMethod<Object, Object> provide(Method method) throws Exception {
			checkProvide(method);
			return new InvokeMethodReflect<>(method);
		}
	};
	
	@SuppressWarnings({"rawtypes", "unchecked" })
	public static final InvokeMethod.ProviderClass<Object, Object> PC = new InvokeMethod.ProviderClass<Object, Object>() {
		public Class<? extends InvokeMethod<Object, Object>> provide(Method method) throws Exception {
			checkProvide(method);
			return (Class) InvokeMethodReflect.class;
		}
	};
	
	private static void checkProvide(Method method) {
		// Method.invoke from here could not reach anything that is not public.
		if((method.getDeclaringClass().getModifiers() & Modifier.PUBLIC) == 0) {
			throw new IllegalArgumentException("Non-public class not allowed");
		}
		
		if((method.getModifiers() & Modifier.PUBLIC) == 0) {
			throw new IllegalArgumentException("Non-public method not allowed");
		}
	}

	private final Method method;
	/**
	 * obj stays null for static targets, because setObject rejects anything else for them.
	 */
	private T obj;
	private R result;
	
	public InvokeMethodReflect(Method method) {
		super(method.getParameterTypes());
		this.method = method;
	}

	public Method getProcedure() {
		return method;
	}
	
	public T getObject() {
		return obj;
	}

	@SuppressWarnings({"unchecked" })
	public void setObject(T object) {
		// A static target has no receiver, so only null is accepted, as in the generated classes.
		if(object != null && (method.getModifiers() & Modifier.STATIC) != 0) {
			throw new ClassCastException();
		}
		this.obj = object;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public void invoke() throws Exception {
		// Method.invoke wraps an exception thrown by the target in InvocationTargetException; its
		// result, boxed for primitives and null for void, is cast unchecked to R.
		result = (R) method.invoke(obj, args);
	}

	@Override
	public R getResult() {
		return result;
	}

	@Override
	public void setResult(R value) {
		result = value;
	}
}
