/*
 * Runs the same checks on three typed argument holders: the one ArgumentsArray.P provides, the one
 * ArgumentsField.P provides, and an instance of the class ArgumentsField.PC provides. The checks
 * cover value and class round trips, reuse of caller buffers, index bounds, type conversion in the
 * field holder, refusal of void and null classes, caching of the provided class per type list,
 * placement beside non-public types, and the class loader hierarchy check.
 */
package impl.dorrilor.reflect;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.junit.jupiter.api.Test;

import dorrilor.reflect.Arguments;

public class ArgumentsTest {
	/**
	 * Package-private, so nonPublicClassPlacedInItsPackage can check that the provided holder
	 * class lands in this package.
	 */
	static class Hidden {}

	/**
	 * TYPES and VALUES pair up by index: every primitive kind tested, then String, then Object
	 * with a null value.
	 */
	static final Class<?>[] TYPES = {int.class, long.class, double.class, boolean.class, char.class, String.class, Object.class};
	static final Object[] VALUES = {7, -5L, 2.5, true, 'x', "s", null};

	static List<Arguments> holders(Class<?>... types) throws Exception {
		// The third holder comes from calling the public no-argument constructor of the class PC
		// returns.
		return List.of(ArgumentsArray.P.provide(types), ArgumentsField.P.provide(types), ArgumentsField.PC.provide(types).getConstructor().newInstance());
	}

	@Test
	void holdsEachKindOfArgument() throws Exception {
		for (Arguments a : holders(TYPES)) {
			assertEquals(7, a.getArgumentN());
			a.setArguments(VALUES);
			// A null buffer asks for a new array.
			assertArrayEquals(VALUES, a.getArguments(null));
			assertArrayEquals(TYPES, a.getArgumentClasses(null));
			assertEquals(String.class, a.getArgumentClass(5));
			a.setArgument(0, 9);
			// Slot 6 is Object, so any reference fits, including the holder itself.
			a.setArgument(6, a);
			assertEquals(9, a.getArgument(0));
			assertSame(a, a.getArgument(6));
			assertEquals(-5L, a.getArgument(1));
		}
	}

	@Test
	void buffersReusedOnlyWhenLongEnough() throws Exception {
		for (Arguments a : holders(int.class, String.class)) {
			// Only the first two elements are read; the extra "ignored" one is allowed.
			a.setArguments(new Object[] {1, "b", "ignored"});
			Object[] big = {"x", "x", "x"};
			assertSame(big, a.getArguments(big));
			// A buffer of length 3 holds the 2 arguments, so it is filled from the start and its
			// third slot keeps "x".
			assertArrayEquals(new Object[] {1, "b", "x"}, big);
			Object[] small = new Object[1];
			// Length 1 is below the 2 arguments, so a new array is returned and small is left
			// untouched, as the next lines check.
			Object[] got = a.getArguments(small);
			assertNotSame(small, got);
			assertArrayEquals(new Object[] {1, "b"}, got);
			assertNull(small[0]);
			Class<?>[] cs = new Class<?>[3];
			assertSame(cs, a.getArgumentClasses(cs));
			assertArrayEquals(new Class<?>[] {int.class, String.class, null}, cs);
			Class<?>[] c1 = new Class<?>[1];
			assertNotSame(c1, a.getArgumentClasses(c1));
			// The class array handed out is not the holder's own, so writing to it leaves the
			// holder's classes as they were.
			a.getArgumentClasses(null)[0] = long.class;
			assertEquals(int.class, a.getArgumentClass(0));
			// An array shorter than the argument count is refused with
			// ArrayIndexOutOfBoundsException.
			assertThrows(ArrayIndexOutOfBoundsException.class, () -> a.setArguments(new Object[] {1}));
		}
	}

	@Test
	void indexOutsideListRefused() throws Exception {
		for (Arguments a : holders(int.class, String.class)) {
			// 2 is one past the last index of a two-argument list; -1 is below the first.
			for (int i : new int[] {2, -1}) {
				assertThrows(IndexOutOfBoundsException.class, () -> a.getArgument(i));
				assertThrows(IndexOutOfBoundsException.class, () -> a.setArgument(i, 1));
				assertThrows(IndexOutOfBoundsException.class, () -> a.getArgumentClass(i));
			}
		}
		// A null type list and an empty one both give a holder of zero arguments.
		for (Class<?>[] none : new Class<?>[][] {null, {}}) {
			for (Arguments a : holders(none)) {
				assertEquals(0, a.getArgumentN());
				assertEquals(0, a.getArguments(null).length);
				assertThrows(IndexOutOfBoundsException.class, () -> a.getArgument(0));
				assertThrows(IndexOutOfBoundsException.class, () -> a.getArgumentClass(0));
			}
		}
	}

	@Test
	void fieldHolderConvertsByType() throws Exception {
		Arguments a = ArgumentsField.P.provide(new Class<?>[] {int.class, String.class});
		// The field holder stores into typed fields, so a wrong type throws ClassCastException and
		// null into an int throws NullPointerException; after those failures slot 0 still reads 0.
		assertThrows(ClassCastException.class, () -> a.setArgument(1, 3));
		assertThrows(ClassCastException.class, () -> a.setArgument(0, "3"));
		assertThrows(NullPointerException.class, () -> a.setArgument(0, null));
		assertEquals(0, a.getArgument(0));
	}

	@Test
	void voidAndNullClassesRefused() {
		for (Arguments.Provider<?> p : List.<Arguments.Provider<?>>of(ArgumentsArray.P, ArgumentsField.P)) {
			// Both providers refuse void.class with IllegalArgumentException and a null element
			// with NullPointerException.
			assertThrows(IllegalArgumentException.class, () -> p.provide(new Class<?>[] {int.class, void.class}));
			assertThrows(NullPointerException.class, () -> p.provide(new Class<?>[] {int.class, null}));
		}
	}

	@Test
	void fieldClassCachedPerTypeList() throws Exception {
		Class<?> c = ArgumentsField.PC.provide(new Class<?>[] {long.class, String.class});
		assertSame(c, ArgumentsField.PC.provide(new Class<?>[] {long.class, String.class}));
		// The collection runs while c is still held, checking that the cache entry survives it.
		System.gc();
		assertSame(c, ArgumentsField.PC.provide(new Class<?>[] {long.class, String.class}), "the entry outlives a collection");
		// Order counts: the same types reversed give a different class.
		assertNotSame(c, ArgumentsField.PC.provide(new Class<?>[] {String.class, long.class}));
		assertSame(ArgumentsField.PC.provide(null), ArgumentsField.PC.provide(new Class<?>[0]));
		// With only public types the class is placed in the unnamed package.
		assertEquals("", c.getPackageName());
		assertSame(ArgumentsField.class, c.getSuperclass());
	}

	@Test
	void nonPublicClassPlacedInItsPackage() throws Exception {
		Class<? extends ArgumentsField> c = ArgumentsField.PC.provide(new Class<?>[] {Hidden.class, int.class});
		assertEquals(Hidden.class.getPackageName(), c.getPackageName());
		Arguments a = c.getConstructor().newInstance();
		Hidden h = new Hidden();
		a.setArgument(0, h);
		assertSame(h, a.getArgument(0));
		assertSame(Hidden.class, a.getArgumentClass(0));
		// List.of(1, 2, 3) yields a JDK implementation class from the bootstrap loader; a holder
		// naming it is refused.
		Class<?> bootHidden = List.of(1, 2, 3).getClass();
		assertThrows(IllegalArgumentException.class, () -> ArgumentsField.PC.provide(new Class<?>[] {bootHidden}));
	}

	@Test
	void loaderMustBeInOneHierarchy() throws Exception {
		ClassLoader app = ArgumentsTest.class.getClassLoader();
		// A null loader on either side yields the other one.
		assertSame(app, ArgumentsField.checkClassLoader(null, app));
		assertSame(app, ArgumentsField.checkClassLoader(app, null));
		try (URLClassLoader child = new URLClassLoader(new URL[0], app); URLClassLoader other = new URLClassLoader(new URL[0], null)) {
			// A child of app is accepted and returned; other has the bootstrap loader as parent,
			// outside app's hierarchy, so it is refused.
			assertSame(child, ArgumentsField.checkClassLoader(app, child));
			assertThrows(IllegalArgumentException.class, () -> ArgumentsField.checkClassLoader(other, app));
		}
	}
}
