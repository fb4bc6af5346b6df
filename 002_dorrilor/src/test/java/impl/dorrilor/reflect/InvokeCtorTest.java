/*
 * Runs constructor invokers over one shared list: InvokeCtorReflect.P, InvokeCtorDirect.P, and an
 * instance of the class InvokeCtorDirect.PC provides. The checks cover construction with zero and
 * two arguments, a new object on each invoke, caching of the provided class per constructor, type
 * checks on setResult, and non-public targets. For those targets the reflective provider refuses,
 * while the direct one defines its class in the target's package.
 */
package impl.dorrilor.reflect;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Constructor;
import java.util.List;

import org.junit.jupiter.api.Test;

import dorrilor.reflect.InvokeCtor;

public class InvokeCtorTest {
	public static class Box {
		public final String s;
		public final long n;
		public Box() { this("none", 0); }
		public Box(String s, long n) { this.s = s; this.n = n; }
		/**
		 * Package-private, used as a non-public constructor of a public class.
		 */
		Box(int hidden) { this("h", hidden); }
	}

	/**
	 * A non-public class with a public constructor.
	 */
	static class HiddenBox { public HiddenBox() {} }

	static <T> List<InvokeCtor<T>> invokers(Constructor<T> c) throws Exception {
		return List.of(InvokeCtorReflect.<T>P().provide(c), InvokeCtorDirect.<T>P().provide(c), InvokeCtorDirect.<T>PC().provide(c).getConstructor().newInstance());
	}

	@Test
	void constructsWithAndWithoutArguments() throws Exception {
		Constructor<Box> none = Box.class.getConstructor(), two = Box.class.getConstructor(String.class, long.class);
		for (InvokeCtor<Box> ic : invokers(none)) {
			assertEquals(none, ic.getProcedure());
			assertEquals(0, ic.getArgumentN());
			ic.invoke();
			assertEquals("none", ic.getResult().s);
		}
		for (InvokeCtor<Box> ic : invokers(two)) {
			assertEquals(two, ic.getProcedure());
			ic.setArguments(new Object[] {"a", 2L});
			ic.invoke();
			Box b = ic.getResult();
			assertEquals("a", b.s);
			assertEquals(2L, b.n);
			ic.invoke();
			// Each invoke builds a fresh Box.
			assertNotSame(b, ic.getResult());
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Test
	void directClassCachedPerConstructor() throws Exception {
		Constructor<Box> none = Box.class.getConstructor();
		Class<?> c = InvokeCtorDirect.<Box>PC().provide(none);
		// A separately looked-up but equal Constructor maps to the same cached class, and P's
		// instances are of that class too.
		assertSame(c, InvokeCtorDirect.<Box>PC().provide(Box.class.getConstructor()));
		assertSame(c, InvokeCtorDirect.<Box>P().provide(none).getClass());
		assertNotSame(c, InvokeCtorDirect.<Box>PC().provide(Box.class.getConstructor(String.class, long.class)));
		InvokeCtor ic = InvokeCtorDirect.<Box>P().provide(none);
		Box b = new Box();
		ic.setResult(b);
		assertSame(b, ic.getResult());
		// The direct invoker checks the result's type, so a String in place of a Box throws
		// ClassCastException.
		assertThrows(ClassCastException.class, () -> ic.setResult("no box"));
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Test
	void nonPublicTargets() throws Exception {
		Constructor hidden = HiddenBox.class.getConstructor(), pkg = Box.class.getDeclaredConstructor(int.class);
		for (Constructor c : new Constructor[] {hidden, pkg}) {
			assertThrows(IllegalArgumentException.class, () -> InvokeCtorReflect.P().provide(c));
			assertThrows(IllegalArgumentException.class, () -> InvokeCtorReflect.PC().provide(c));
		}
		// For a public constructor, PC of the reflective kind returns InvokeCtorReflect itself.
		assertSame(InvokeCtorReflect.class, InvokeCtorReflect.<Box>PC().provide(Box.class.getConstructor()));
		InvokeCtor ic = InvokeCtorDirect.P().provide(hidden);
		assertEquals(HiddenBox.class.getPackageName(), ic.getClass().getPackageName());
		ic.invoke();
		assertInstanceOf(HiddenBox.class, ic.getResult());
		InvokeCtor ip = InvokeCtorDirect.P().provide(pkg);
		assertEquals(Box.class.getPackageName(), ip.getClass().getPackageName(), "a public class's package-private constructor");
		// Box(int) forwards 5 to this("h", hidden), widening it, so n becomes 5L.
		ip.setArgument(0, 5);
		ip.invoke();
		assertEquals(5L, ((Box) ip.getResult()).n);
	}
}
