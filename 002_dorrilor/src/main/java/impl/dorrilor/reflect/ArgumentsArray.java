/*
 * Holds call arguments in a plain Object array beside the array of their declared classes, sized
 * once per instance with one slot per class.
 */
package impl.dorrilor.reflect;

import dorrilor.reflect.Arguments;

public class ArgumentsArray implements Arguments {

	public static final Provider<ArgumentsArray> P = new Provider<ArgumentsArray>() {
		public ArgumentsArray provide(final Class<?>[] classes) {
			return new ArgumentsArray(classes);
		}
	};

	public static final ProviderClass<ArgumentsArray> PC = new ProviderClass<ArgumentsArray>() {
		public Class<ArgumentsArray> provide(final Class<?>[] classes) {
			return ArgumentsArray.class;
		}
	};

	protected static final Class[] CLASSES_EMPTY = new Class[0];

	protected static final Object[] OBJECTS_EMPTY = new Object[0];

	/**
	 * A null list means no arguments; a null entry or void, which no argument can have, is
	 * rejected. A valid array is stored as given, so the instance shares it with the caller.
	 */
	static Class[] checkClasses(Class[] classes) {
		if (classes == null) {
			return CLASSES_EMPTY;
		}
		for (final Class c : classes) {
			if (null == c) throw new NullPointerException();
			if (void.class == c) {
				throw new IllegalArgumentException("void not allowed");
			}
		}
		return classes;
	}

	protected Class[] classes;

	protected Object[] args;

	public ArgumentsArray(final Class<?>[] classes) {
		this.classes = checkClasses(classes);
		this.args = this.classes.length > 0 ? new Object[this.classes.length] : OBJECTS_EMPTY;
	}

	public final int getArgumentN() {
		return args.length;
	}

	public final Class<?> getArgumentClass(final int index) {
		return classes[index];
	}

	/**
	 * When storeHere is long enough the classes fill its front and later slots keep their values,
	 * so two classes written into a length-5 array return that same array; otherwise a fresh copy
	 * is returned.
	 */
	public final Class<?>[] getArgumentClasses(final Class<?>[] storeHere) {
		if (null == storeHere || storeHere.length < classes.length) {
			return classes.clone();
		}
		System.arraycopy(classes, 0, storeHere, 0, classes.length);
		return storeHere;
	}

	public final Object getArgument(final int index) {
		return args[index];
	}

	public final Object[] getArguments(final Object[] storeHere) {
		if (null == storeHere || storeHere.length < args.length) {
			return args.clone();
		}
		System.arraycopy(args, 0, storeHere, 0, args.length);
		return storeHere;
	}

	public void setArgument(final int index, final Object argument) {
		args[index] = argument;
	}

	/**
	 * Goes through setArgument so an overriding subclass sees each value; as must hold at least
	 * getArgumentN entries, and any extra entries are ignored.
	 */
	public final void setArguments(final Object[] as) {
		for (int i = 0; i < args.length; ++ i) {
			setArgument(i, as[i]);
		}
	}

}
