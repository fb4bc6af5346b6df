/*
 * Generates, defines and caches an ArgumentsField subclass for a list of argument classes. provide
 * first checks the weakly held cache. On a miss it validates the classes, picks the loader and
 * package, and writes a class with one public field per argument of its given type, a no-argument
 * constructor and the four accessor methods. Each accessor picks its slot with a switch on the
 * index and throws IndexOutOfBoundsException for any other index. The instance fields are scratch
 * state for one build, and makeHeader must run first because it sets constant-pool indexes the
 * later builders reuse.
 */
package impl.dorrilor.reflect;

import java.lang.bytecode.Bytecode;
import java.lang.bytecode.Element;
import java.lang.bytecode.ExtBytecode;
import java.lang.bytecode.ExtCode;
import java.lang.bytecode.ExtConstants;
import java.lang.bytecode.ExtField;
import java.lang.bytecode.ExtProcedure;
import java.lang.bytecode.Field;
import java.lang.bytecode.Instruction;
import java.lang.bytecode.Opcode;
import java.lang.bytecode.Procedure;
import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import dorrilor.core.Provider0;

final class ArgumentsFieldPC implements Provider0<Class<? extends ArgumentsField>> {

	/**
	 * Weak keys let cached entries go once a key is no longer referenced; each generated class keeps
	 * its key as its memo and is held weakly here, so an entry lasts as long as the loader that
	 * defined the class. Every access locks the map.
	 */
	private static final Map<Objects<Class>, WeakReference<Class<? extends ArgumentsField>>> CACHE = new WeakHashMap<Objects<Class>, WeakReference<Class<? extends ArgumentsField>>>(53);

	private static final Objects<Class> CLASSES_EMPTY = new Objects<Class>(ArgumentsField.CLASSES_EMPTY);

	private static final byte[] GETARGN_NAME = Element.chars2Utf("getArgumentN");
	private static final byte[] GETARGN_DESC = Element.chars2Utf("()I");
	private static final byte[] GETARGCLASS_NAME = Element.chars2Utf("getArgumentClass");
	private static final byte[] GETARGCLASS_DESC = Element.chars2Utf("(I)Ljava/lang/Class;");
	private static final byte[] GETARG_NAME = Element.chars2Utf("getArgument");
	private static final byte[] GETARG_DESC = Element.chars2Utf("(I)Ljava/lang/Object;");
	private static final byte[] SETARG_NAME = Element.chars2Utf("setArgument");
	private static final byte[] SETARG_DESC = Element.chars2Utf("(ILjava/lang/Object;)V");

	/**
	 * One field and one switch case are generated for each entry.
	 */
	private Class<?>[] args;

	private ExtBytecode bytes;

	private ExtConstants cons;

	/**
	 * Constant-pool indexes set by makeHeader: the generated class, the constructor name, the ()V
	 * descriptor and their name-and-type pair.
	 */
	private int classCi;

	private int ctorCi;

	private int voidCi;

	private int ctorVoidCi;

	/**
	 * Filled on first use by makeIndexOutOfBoundException; 0 means unset, since a class file never
	 * uses constant-pool index 0.
	 */
	private int indexExCi;

	private int indexExCtorCi;

	ArgumentsFieldPC(final Class<?>[] classes) {
		if (classes != null) {
			this.args = classes;
		} else {
			this.args = ArgumentsField.CLASSES_EMPTY;
		}
	}

	@SuppressWarnings("unchecked")
	public Class<? extends ArgumentsField> provide() throws Exception {
		final Objects<Class> key;
		// A null or empty input shares one constant key; any other key is kept with its class, so it
		// holds a copy that the caller cannot change.
		if (args != ArgumentsField.CLASSES_EMPTY) {
			key = new Objects<Class>(args.clone());
		} else {
			key = CLASSES_EMPTY;
		}
		// A hit returns at once, before any validation.
		synchronized (CACHE) {
			final WeakReference<Class<? extends ArgumentsField>> r = CACHE.get(key);
			final Class<? extends ArgumentsField> c = r != null ? r.get() : null;
			if (c != null) return c;
		}

		args = ArgumentsField.checkClasses(args);
		final ClassLoader descendant = ArgumentsField.checkClassLoaders(args);
		final String pkgName = ArgumentsField.checkPackages(args);

		// Each build takes a fresh id, so even a build that loses the race below had its own name.
		final String className = Class.generateName(ArgumentsField.allocId(), pkgName, "kiraf");
		bytes = new ExtBytecode(Bytecode.EMPTY);
		cons = bytes.getCons();

		makeHeader(Element.chars2Utf(Class.getInternalName(className)));
		makeFields();
		makeGetArgumentN();
		makeGetArgumentClass();
		makeGetArgument();
		makeSetArgument();

		// Another thread may have defined a class for the same key during this build; checking
		// again under the lock keeps one class per key and drops this build's bytes.
		synchronized (CACHE) {
			final WeakReference<Class<? extends ArgumentsField>> r = CACHE.get(key);
			Class<? extends ArgumentsField> clazz = r != null ? r.get() : null;
			if (null == clazz) {
				// Defined in the loader that can see every argument class and ArgumentsField, with
				// ArgumentsField's protection domain; the name is switched to dotted form here.
				clazz = descendant.makeClass(className.replace('/', '.'), bytes, ArgumentsField.class.getProtectionDomain(), false).asSubclass(ArgumentsField.class);
				clazz.setMemo(key);
				CACHE.put(key, new WeakReference<Class<? extends ArgumentsField>>(clazz));
			}
			return clazz;
		}

	}

	private void makeHeader(final byte[] classNameUtf) {
		classCi = cons.putClass(cons.putUtf(classNameUtf));
		ctorCi = cons.putUtf(Procedure.CTOR_NAMEUTF);
		voidCi = cons.putUtf(Procedure.VOID_DESC);
		ctorVoidCi = cons.putNameDesc(ctorCi, voidCi);
		final int superCi = cons.putClass(cons.putUtf(ArgumentsField.class.getInternalUtf()));

		bytes.getHead().setModifier(Modifier.PUBLIC | 0x0020);
		bytes.getHead().setClassCi(classCi);
		bytes.getHead().setSuperCi(superCi);

		final ExtProcedure pc = new ExtProcedure(cons, Procedure.EMPTY); // empty-argument constructor.
		pc.setModifier(Modifier.PUBLIC);
		pc.setNameCi(ctorCi);
		pc.setDescCi(voidCi);
		// The body is aload_0, the superclass no-argument constructor call and return, so one
		// local and one stack slot suffice.
		final Instruction ins = new Instruction(16);
		ins.ins0(Opcode.aload_0);
		ins.insU2(Opcode.invokespecial, cons.putCproc(superCi, ctorVoidCi));
		ins.ins0(Opcode._return);
		final ExtCode cd = pc.getCode();
		cd.setLocalN(1);
		cd.setStackN(1);
		cd.setIns(ins, false);
		bytes.getProcs().appendProc(pc);

	}

	private void makeFields() {
		for (int i = 0; i < args.length; ++ i) {
			final ExtField f = new ExtField(cons, Field.EMPTY);
			f.setModifier(Modifier.PUBLIC);
			f.setNameCi(cons.putUtf(ArgumentsField.getFieldNameUtf(i)));
			f.setDescCi(cons.putUtf(args[i].getDescriptorUtf()));
			bytes.getFields().appendField(f);
		}
	}

	private void makeGetArgumentN() {
		final ExtProcedure pc = new ExtProcedure(cons, Procedure.EMPTY);
		pc.setModifier(Modifier.PUBLIC);
		pc.setNameCi(cons.putUtf(GETARGN_NAME));
		pc.setDescCi(cons.putUtf(GETARGN_DESC));
		final Instruction ins = new Instruction(16);
		// The count becomes a constant in the generated code, pushed as a signed byte.
		ins.insS1((byte) 16, args.length); // bipush
		ins.ins0((byte) -84); // ireturn
		final ExtCode cd = pc.getCode();
		cd.setLocalN(1);
		cd.setStackN(1);
		cd.setIns(ins, false);
		bytes.getProcs().appendProc(pc);
	}

	/**
	 * Appends new, dup, the no-argument constructor call and athrow; this is the code that indexes
	 * outside the switch reach, and the whole body when there are no arguments.
	 */
	private void makeIndexOutOfBoundException(final Instruction ins) {
		if (indexExCi <= 0) {
			indexExCi = cons.putClass(cons.putUtf(IndexOutOfBoundsException.class.getInternalUtf()));
			indexExCtorCi = cons.putCproc(indexExCi, ctorVoidCi);
		}
		ins.insU2(Opcode._new, indexExCi);
		ins.ins0(Opcode.dup);
		ins.insU2(Opcode.invokespecial, indexExCtorCi);
		ins.ins0(Opcode.athrow);
	}

	private void makeGetArgumentClass() {
		final ExtProcedure pc = new ExtProcedure(cons, Procedure.EMPTY);
		pc.setModifier(Modifier.PUBLIC);
		pc.setNameCi(cons.putUtf(GETARGCLASS_NAME));
		pc.setDescCi(cons.putUtf(GETARGCLASS_DESC));
		final Instruction ins = new Instruction(16 + (args.length << 4));
		if (args.length > 0) {
			ins.ins0((byte) 27); // iload_1
			// Cases run from 0 to n-1; each switchTableTo marks where the code for case i begins,
			// and the -1 mark before the throw code serves indexes outside the table.
			final long tag = ins.insSwitchTable(0, args.length - 1);
			for (int i = 0; i < args.length; ++ i) {
				ins.switchTableTo(tag, i);
				ins.insLoad(cons, args[i]);
				ins.ins0(Opcode.areturn);
			}
			ins.switchTableTo(tag, -1);
		}
		makeIndexOutOfBoundException(ins);
		final ExtCode cd = pc.getCode();
		cd.setLocalN(2);
		// Two stack slots cover the new and dup of the throw path; the locals are this and the
		// index.
		cd.setStackN(2);
		cd.setIns(ins, false);
		bytes.getProcs().appendProc(pc);
	}

	private void makeGetArgument() {
		final ExtProcedure pc = new ExtProcedure(cons, Procedure.EMPTY);
		pc.setModifier(Modifier.PUBLIC);
		pc.setNameCi(cons.putUtf(GETARG_NAME));
		pc.setDescCi(cons.putUtf(GETARG_DESC));
		final Instruction ins = new Instruction(16 + (args.length << 4));
		if (args.length > 0) {
			ins.ins0(Opcode.aload_0);
			ins.ins0((byte) 27); // iload_1
			final long tag = ins.insSwitchTable(0, args.length - 1);
			for (int i = 0; i < args.length; ++ i) {
				ins.switchTableTo(tag, i);
				ins.insU2(Opcode.getfield, cons.putField(classCi, cons.putNameDesc(cons.putUtf(ArgumentsField.getFieldNameUtf(i)), cons.putUtf(args[i].getDescriptorUtf()))));
				// Primitive fields are boxed so the method can return Object.
				ins.insBoxing(cons, args[i]);
				ins.ins0(Opcode.areturn);
			}
			ins.switchTableTo(tag, -1);
		}
		makeIndexOutOfBoundException(ins);
		final ExtCode cd = pc.getCode();
		cd.setLocalN(2);
		// The this pushed before the switch stays on the stack into the throw path, under new and
		// dup, so three slots are needed.
		cd.setStackN(3);
		cd.setIns(ins, false);
		bytes.getProcs().appendProc(pc);
	}

	private void makeSetArgument() {
		final ExtProcedure pc = new ExtProcedure(cons, Procedure.EMPTY);
		pc.setModifier(Modifier.PUBLIC);
		pc.setNameCi(cons.putUtf(SETARG_NAME));
		pc.setDescCi(cons.putUtf(SETARG_DESC));
		final Instruction ins = new Instruction(256);
		if (args.length > 0) {
			// The switch pops the index, leaving this and the value for putfield in each case.
			ins.ins0(Opcode.aload_0);
			ins.ins0((byte) 44); // aload_2
			ins.ins0((byte) 27); // iload_1
			final long tag = ins.insSwitchTable(0, args.length - 1);
			for (int i = 0; i < args.length; ++ i) {
				ins.switchTableTo(tag, i);
				// Converts the Object value to the field's declared type, unboxing for primitives,
				// before the store.
				ins.insUnboxingNarrow(cons, args[i]);
				ins.insU2(Opcode.putfield, cons.putField(classCi, cons.putNameDesc(cons.putUtf(ArgumentsField.getFieldNameUtf(i)), cons.putUtf(args[i].getDescriptorUtf()))));
				ins.ins0(Opcode._return);
			}
			ins.switchTableTo(tag, -1);
		}
		makeIndexOutOfBoundException(ins);
		final ExtCode cd = pc.getCode();
		cd.setLocalN(3);
		// The throw path holds this, the value, the new exception and its dup, four slots; the
		// locals are this, the index and the value.
		cd.setStackN(4);
		cd.setIns(ins, false);
		bytes.getProcs().appendProc(pc);
	}

}
