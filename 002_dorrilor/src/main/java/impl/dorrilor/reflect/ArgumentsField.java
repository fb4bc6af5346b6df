/*
 * Base for argument holders whose generated subclasses keep each argument in its own typed field,
 * named a0, a1 and so on. Subclasses supply the count and the per-index get and set, and the bulk
 * copy methods here are built only on those. The static checks choose the class loader and package
 * a generated subclass must live in. allocId gives each generated class its own number, starting
 * at 1.
 */
package impl.dorrilor.reflect;

import java.lang.bytecode.Element;
import java.lang.reflect.Modifier;
import java.util.Bytes;
import java.util.BytesSimple;
import java.util.concurrent.atomic.AtomicInteger;

import dorrilor.reflect.Arguments;

public abstract class ArgumentsField implements Arguments {

	protected static final Class[] CLASSES_EMPTY = new Class[0];

	/**
	 * Names for the first ten indexes are made once; higher indexes are built on each call, so
	 * index 12 gives a12.
	 */
	private static final String[] FIELD_NAME = new String[] {"a0", "a1", "a2", "a3", "a4", "a5", "a6", "a7", "a8", "a9"};
	private static final Bytes[] FIELD_NAMEUTF = new Bytes[FIELD_NAME.length];
	static {
		for (int i = 0; i < FIELD_NAME.length; ++ i) {
			FIELD_NAMEUTF[i] = new BytesSimple(Element.chars2Utf(FIELD_NAME[i]));
		}
	}

	private static final AtomicInteger ALLOC_ID = new AtomicInteger(1);

	public static int allocId() {
		return ALLOC_ID.getAndIncrement();
	}

	public static final Provider<ArgumentsField> P = new Provider<ArgumentsField>() {
		public ArgumentsField provide(final Class<?>[] classes) throws Exception {
			// Looks up or generates the subclass for these classes, then makes a new instance
			// through its no-argument constructor.
			return PC.provide(classes).newInstance();
		}
	};

	public static final ProviderClass<ArgumentsField> PC = new ProviderClass<ArgumentsField>() {
		public Class<? extends ArgumentsField> provide(final Class<?>[] classes) throws Exception {
			return new ArgumentsFieldPC(classes).provide();
		}
	};

	static Class[] checkClasses(Class[] classes) {
		if (classes == null) {
			classes = CLASSES_EMPTY;
		}
		for (final Class c : classes) {
			if (null == c) throw new NullPointerException();
			if (void.class == c) {
				throw new IllegalArgumentException("void not allowed");
			}
		}
		return classes;
	}

	/**
	 * Returns the deepest loader among the argument classes' loaders and this class's own, so the
	 * result can see all of them; bootstrap classes, whose loader is null, never change the
	 * result.
	 */
	static ClassLoader checkClassLoaders(final Class[] classes) {
		ClassLoader descendant = null;
		for (final Class c : classes) {
			descendant = checkClassLoader(descendant, c.getClassLoader());
		}
		return checkClassLoader(descendant, ArgumentsField.class.getClassLoader());
	}

	/**
	 * Returns whichever loader is the other's descendant, with null acting as the root of all:
	 * given an app loader and its child, the child comes back, while two sibling loaders fail.
	 */
	public static ClassLoader checkClassLoader(final ClassLoader descendant, final ClassLoader check) {
		ClassLoader cl = descendant;
		while (cl != null && cl != check) {
			cl = cl.getParent();
		}
		if (cl == check) return descendant;
		cl = check;
		while (cl != null && cl != descendant) {
			cl = cl.getParent();
		}
		if (cl == descendant) return check;
		throw new IllegalArgumentException("All relative class loaders must be in one hierarchic.");
	}

	static String checkPackages(final Class[] classes) {
		Package pkg = null;
		for (final Class c : classes) {
			// Only non-public classes constrain the package, since public ones can be reached from
			// any package; the generated class must share a package with the rest to use them.
			if ((c.getModifiers() & Modifier.PUBLIC) != 0) continue;
			if (c.getClassLoader() == null) {
				throw new IllegalArgumentException("Non-public bootstrap class not allowed");
			}
			if (pkg == null) {
				pkg = c.getPackage();
			} else if (!pkg.equals(c.getPackage())) {
				throw new IllegalArgumentException("All non-public classes must in one package.");
			}
		}
		if (pkg == null) {
			return "";
		}
		// A sealed package takes classes only from its own code source, so defining a class into
		// it at run time would fail.
		if (!pkg.isSealed()) {
			return pkg.getName();
		}
		throw new IllegalArgumentException("The package of non-public classes must NOT be sealed");
	}

	public static String getFieldName(final int index) {
		return index < FIELD_NAME.length ? FIELD_NAME[index] : new StringBuilder("a").append(index).toString();
	}

	public static Bytes getFieldNameUtf(final int index) {
		return index < FIELD_NAMEUTF.length ? FIELD_NAMEUTF[index] : new BytesSimple(Element.chars2Utf(new StringBuilder("a").append(index).toString()));
	}

	/**
	 * A null or too-short storeHere is replaced by a new array of exactly getArgumentN entries;
	 * each slot is read through getArgumentClass.
	 */
	public final Class<?>[] getArgumentClasses(Class<?>[] storeHere) {
		final int n = getArgumentN();
		if (null == storeHere || storeHere.length < n) {
			storeHere = new Class[n];
		}
		for (int i = 0; i < n; ++ i) {
			storeHere[i] = getArgumentClass(i);
		}
		return storeHere;
	}

	public final Object[] getArguments(Object[] storeHere) {
		final int n = getArgumentN();
		if (null == storeHere || storeHere.length < n) {
			storeHere = new Object[n];
		}
		for (int i = 0; i < n; ++ i) {
			storeHere[i] = getArgument(i);
		}
		return storeHere;
	}

	public final void setArguments(final Object[] args) {
		final int n = getArgumentN();
		for (int i = 0; i < n; ++ i) {
			setArgument(i, args[i]);
		}
	}

}
