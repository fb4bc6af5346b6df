/*
 * Tests WrapProxyDirect: P().provide(interface, proxy), optionally with a list of methods, gives a
 * factory whose provide(target) returns the interface implemented around target. Each wrapped call
 * reaches the ProxyMethod pm, which records it and may set the result or invoke the target. By
 * default every interface method goes through the proxy, but toString, hashCode and equals do not.
 * With a method list, only the listed methods do. The checks also cover checked exceptions,
 * refused inputs and non-public interfaces.
 */
package impl.dorrilor.wrap;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntBinaryOperator;

import org.junit.jupiter.api.Test;

import dorrilor.reflect.InvokeMethod;
import dorrilor.wrap.ProxyMethod;
import dorrilor.wrap.WrapProxy;

public class WrapProxyDirectTest {
	public interface Shop {
		int price(String item, int n);
		String note(String s) throws IOException;
		void clear();
		/**
		 * A static interface method, used in refusals as a method that cannot be wrapped.
		 */
		static Shop none() { return null; }
	}

	public static class ShopImpl implements Shop {
		public String log = "";
		public int price(String item, int n) { return item.length() * n; }
		public String note(String s) throws IOException {
			if (s == null) throw new IOException("none");
			return log += s;
		}
		public void clear() { log = ""; }
	}

	/**
	 * Package-private, to check that the wrapper class is placed in this package.
	 */
	interface Secret { int code(); }

	static class SecretImpl implements Secret { public int code() { return 7; } }

	/**
	 * These lists gather what pm sees across all calls of one test.
	 */
	final List<String> seen = new ArrayList<>();
	final List<Object> args = new ArrayList<>();

	/** Records each call; price gets its result from the proxy, the others go on to the wrapped object. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	final ProxyMethod pm = inv -> {
		seen.add(inv.getProcedure().getName());
		for (Object a : inv.getArguments(null)) args.add(a);
		// price is answered as n * 100 without reaching the target: price("ab", 3) gives 300, not
		// the target's 2 * 3 = 6.
		if (inv.getProcedure().getName().equals("price")) ((InvokeMethod) inv).setResult((Integer) inv.getArgument(1) * 100);
		else inv.invoke();
	};

	static Method price() throws Exception { return Shop.class.getMethod("price", String.class, int.class); }

	@Test
	void defaultMethodsGoThroughProxy() throws Exception {
		ShopImpl impl = new ShopImpl();
		Shop w = WrapProxyDirect.<Shop>P().provide(Shop.class, pm).provide(impl);
		assertEquals(300, w.price("ab", 3));
		assertEquals("x", w.note("x"));
		assertEquals("xy", w.note("y"));
		w.clear();
		assertEquals("", impl.log);
		assertEquals(List.of("price", "note", "note", "clear"), seen);
		assertEquals(List.of("ab", 3, "x", "y"), args);
		assertEquals(impl.toString(), w.toString());
		assertEquals(impl.hashCode(), w.hashCode());
		// ShopImpl keeps Object's identity equals, yet w.equals(w) is true: w passed to equals
		// reaches the target as impl, as the args list in the next test shows.
		assertTrue(w.equals(w));
		assertTrue(w.equals(impl));
		assertFalse(w.equals(new ShopImpl()));
		// Still 4, so toString, hashCode and equals did not go through the proxy by default.
		assertEquals(4, seen.size());
		IntBinaryOperator minus = (a, b) -> a - b;
		// 9 - 4 = 5, computed by the wrapped lambda after pm invokes it.
		assertEquals(5, WrapProxyDirect.<IntBinaryOperator>P().provide(IntBinaryOperator.class, pm).provide(minus).applyAsInt(9, 4));
		assertEquals("applyAsInt", seen.get(4), "a JDK interface is wrapped through the proxy");
	}

	@Test
	void chosenMethodsOnlyGoThroughProxy() throws Exception {
		ShopImpl impl = new ShopImpl();
		Method equals = Object.class.getMethod("equals", Object.class);
		// Only price and Object.equals go through the proxy; note and clear reach the target
		// directly and are not recorded.
		Shop w = WrapProxyDirect.<Shop>P().provide(Shop.class, List.of(price(), equals), pm).provide(impl);
		assertEquals(500, w.price("abc", 5));
		assertEquals("z", w.note("z"));
		w.clear();
		assertEquals("", impl.log);
		assertTrue(w.equals(w));
		assertFalse(w.equals("other"));
		assertEquals(List.of("price", "equals", "equals"), seen);
		// The wrapper itself, passed to equals, appears to the proxy as impl.
		assertEquals(List.of("abc", 5, impl, "other"), args);
	}

	@Test
	void checkedExceptionsPassThrough() throws Exception {
		Shop w = WrapProxyDirect.<Shop>P().provide(Shop.class, pm).provide(new ShopImpl());
		assertEquals("none", assertThrows(IOException.class, () -> w.note(null)).getMessage());
		// note is not in the list here, so this checks the exception on the direct path.
		Shop direct = WrapProxyDirect.<Shop>P().provide(Shop.class, List.of(price()), pm).provide(new ShopImpl());
		assertEquals("none", assertThrows(IOException.class, () -> direct.note(null)).getMessage());
		// An exception thrown by the proxy itself reaches the caller unwrapped.
		ProxyMethod thrower = inv -> { throw new IOException("proxy"); };
		Shop t = WrapProxyDirect.<Shop>P().provide(Shop.class, thrower).provide(new ShopImpl());
		assertEquals("proxy", assertThrows(IOException.class, () -> t.note("a")).getMessage());
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Test
	void refusals() throws Exception {
		WrapProxy.Provider<Shop> p = WrapProxyDirect.P();
		assertThrows(NullPointerException.class, () -> p.provide(Shop.class, pm).provide(null));
		assertThrows(NullPointerException.class, () -> p.provide(Shop.class, null));
		assertThrows(NullPointerException.class, () -> p.provide(Shop.class, List.of(price()), null));
		// A class rather than an interface is refused.
		assertThrows(IllegalArgumentException.class, () -> ((WrapProxy.Provider) p).provide(ShopImpl.class, pm));
		// A method of another type, a static interface method and Object.getClass are each
		// refused, both by the provider and by precheckMethods.
		for (Method m : new Method[] {String.class.getMethod("length"), Shop.class.getMethod("none"), Object.class.getMethod("getClass")}) {
			assertThrows(IllegalArgumentException.class, () -> p.provide(Shop.class, List.of(m), pm));
			assertThrows(IllegalArgumentException.class, () -> UtilWrapImpl.I.precheckMethods(Shop.class, List.of(m)));
		}
		// Accepted methods come back unchanged and in order.
		assertEquals(List.of(price()), List.copyOf(UtilWrapImpl.I.precheckMethods(Shop.class, List.of(price()))));
		// A JDK implementation class's package is refused.
		assertThrows(IllegalArgumentException.class, () -> UtilWrapImpl.I.precheckPackage(List.of().getClass()));
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Test
	void nonPublicInterfaceWrappedInItsPackage() throws Exception {
		// For a non-public interface, precheckPackage returns its package name.
		assertEquals("impl.dorrilor.wrap", UtilWrapImpl.I.precheckPackage(Secret.class));
		Secret s = WrapProxyDirect.<Secret>P().provide(Secret.class, pm).provide(new SecretImpl());
		assertEquals("impl.dorrilor.wrap", s.getClass().getPackageName());
		assertEquals(7, s.code());
		ProxyMethod fixed = inv -> ((InvokeMethod) inv).setResult(8);
		// The fixed proxy never invokes the target, so code() gives 8 instead of the target's 7.
		assertEquals(8, WrapProxyDirect.<Secret>P().provide(Secret.class, fixed).provide(new SecretImpl()).code());
		// Only the call through pm was recorded; fixed records nothing.
		assertEquals(List.of("code"), seen);
	}
}
