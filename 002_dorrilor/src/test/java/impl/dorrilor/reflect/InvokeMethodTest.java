/*
 * Runs method invokers over one shared list: InvokeMethodReflect.P, InvokeMethodDirect.P, and an
 * instance of the class InvokeMethodDirect.PC provides. Targets include an instance method
 * returning a primitive, a static method, a void method, an interface method, non-public targets
 * and a method throwing a checked exception. The checks cover results, the receiver type, caching
 * and placement of the direct class, and how each kind passes on a thrown exception.
 */
package impl.dorrilor.reflect;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

import dorrilor.reflect.InvokeMethod;

public class InvokeMethodTest {
	public interface Op { long scale(); }

	public static class Calc implements Op {
		/**
		 * Static so the effect of the void store method can be read after invoking it.
		 */
		public static String last;
		public int base;
		public Calc(int base) { this.base = base; }
		public long add(int a, long b) { return base + a + b; }
		public static String join(String s, int n) { return s + n; }
		public void store(String s) { last = s + base; }
		/**
		 * With base 40 the result is 2^40, beyond int range, so the long return path is exercised.
		 */
		public long scale() { return 1L << base; }
		public static void fail(String m) throws IOException { throw new IOException(m); }
		int hidden() { return base; }
	}

	static class Hidden { public int one() { return 1; } }

	/**
	 * getDeclaredMethod, so the package-private hidden method is found too.
	 */
	static Method m(Class<?> c, String name, Class<?>... ps) throws Exception { return c.getDeclaredMethod(name, ps); }

	@SuppressWarnings({"rawtypes", "unchecked"})
	static List<InvokeMethod> invokers(Method m) throws Exception {
		return List.of(InvokeMethodReflect.P().provide(m), InvokeMethodDirect.P().provide(m), InvokeMethodDirect.PC().provide(m).getConstructor().newInstance());
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Test
	void invokesInstanceMethodReturningPrimitive() throws Exception {
		Method add = m(Calc.class, "add", int.class, long.class);
		Calc c = new Calc(10);
		for (InvokeMethod im : invokers(add)) {
			assertEquals(add, im.getProcedure());
			assertEquals(2, im.getArgumentN());
			im.setObject(c);
			assertSame(c, im.getObject());
			im.setArguments(new Object[] {1, 2L});
			im.invoke();
			// base 10 + 1 + 2 = 13; after setting only argument 1 to 100, 10 + 1 + 100 = 111, so
			// argument 0 kept its value.
			assertEquals(13L, im.getResult());
			im.setArgument(1, 100L);
			im.invoke();
			assertEquals(111L, im.getResult());
			// setResult replaces the result that invoke stored.
			im.setResult(5L);
			assertEquals(5L, im.getResult());
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Test
	void staticVoidAndInterfaceTargets() throws Exception {
		for (InvokeMethod im : invokers(m(Calc.class, "join", String.class, int.class))) {
			// For the static join, a Calc receiver is refused with ClassCastException, while null
			// is accepted.
			assertThrows(ClassCastException.class, () -> im.setObject(new Calc(1)));
			im.setObject(null);
			assertNull(im.getObject());
			im.setArguments(new Object[] {"a", 3});
			im.invoke();
			assertEquals("a3", im.getResult());
		}
		for (InvokeMethod im : invokers(m(Calc.class, "store", String.class))) {
			im.setObject(new Calc(4));
			im.setArgument(0, "v");
			im.invoke();
			assertEquals("v4", Calc.last);
			assertNull(im.getResult());
			im.setResult(null);
			// A void target leaves a null result; the direct invokers accept only null there,
			// while the reflective one is not checked.
			if (!(im instanceof InvokeMethodReflect)) assertThrows(ClassCastException.class, () -> im.setResult("x"));
		}
		for (InvokeMethod im : invokers(m(Op.class, "scale"))) {
			im.setObject(new Calc(40));
			im.invoke();
			// Invoking Op.scale dispatches to Calc's override: 1L << 40.
			assertEquals(1L << 40, im.getResult());
		}
	}

	@Test
	void reflectRefusesNonPublic() throws Exception {
		// For a public method of a public class, PC of the reflective kind returns
		// InvokeMethodReflect itself.
		assertSame(InvokeMethodReflect.class, InvokeMethodReflect.PC().provide(m(Calc.class, "join", String.class, int.class)));
		// A public method of a non-public class and a package-private method of a public class are
		// both refused by the reflective provider.
		for (Method m : new Method[] {m(Hidden.class, "one"), m(Calc.class, "hidden")}) {
			assertThrows(IllegalArgumentException.class, () -> InvokeMethodReflect.P().provide(m));
			assertThrows(IllegalArgumentException.class, () -> InvokeMethodReflect.PC().provide(m));
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Test
	void directClassCachedAndPlacedBesideNonPublicClass() throws Exception {
		Method add = m(Calc.class, "add", int.class, long.class);
		Class<?> c = InvokeMethodDirect.PC().provide(add);
		assertSame(c, InvokeMethodDirect.PC().provide(add));
		assertSame(c, InvokeMethodDirect.P().provide(add).getClass());
		// add belongs to a public class, so the provided class sits in the unnamed package.
		assertEquals("", c.getPackageName());
		InvokeMethod im = InvokeMethodDirect.P().provide(m(Hidden.class, "one"));
		assertEquals(Hidden.class.getPackageName(), im.getClass().getPackageName());
		im.setObject(new Hidden());
		im.invoke();
		assertEquals(1, im.getResult());
		// The receiver must be a Hidden; a String throws ClassCastException.
		assertThrows(ClassCastException.class, () -> im.setObject("not a Hidden"));
		InvokeMethod ih = InvokeMethodDirect.P().provide(m(Calc.class, "hidden"));
		assertEquals(Calc.class.getPackageName(), ih.getClass().getPackageName(), "a public class's package-private method");
		ih.setObject(new Calc(6));
		ih.invoke();
		assertEquals(6, ih.getResult());
	}

	@SuppressWarnings("rawtypes")
	@Test
	void targetExceptionReachesCaller() throws Exception {
		List<InvokeMethod> ims = invokers(m(Calc.class, "fail", String.class));
		for (InvokeMethod im : ims) im.setArgument(0, "boom");
		// Index 1 and 2 are the direct invokers, which throw the IOException itself; index 0 is
		// the reflective one, which wraps it in InvocationTargetException.
		assertEquals("boom", assertThrows(IOException.class, ims.get(1)::invoke).getMessage());
		assertEquals("boom", assertThrows(IOException.class, ims.get(2)::invoke).getMessage());
		assertInstanceOf(IOException.class, assertThrows(InvocationTargetException.class, ims.get(0)::invoke).getCause());
	}
}
