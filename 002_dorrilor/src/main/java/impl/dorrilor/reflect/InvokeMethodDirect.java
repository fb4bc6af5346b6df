/*
 * Builds a class at run time that implements InvokeMethod for one Method and calls that method
 * directly, without java.lang.reflect. provide() first looks in a weak cache. On a miss it picks a
 * package and a class loader, then fills one ExtBytecode through makeHeader, makeFields,
 * makeProcedure, makeObject, makeInvoke and makeResult, in that order. The order matters because
 * later steps reuse constant indices stored by earlier ones (classCi, superCi, ctorVoidCi, mthCi,
 * objCi, resultCi). The generated class extends the argument holder class from ArgumentsField. Its
 * invoke() reads each argument from an inherited field, calls the target and stores any return
 * value in its own field.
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
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ProcKind;
import java.util.Bytes;
import java.util.BytesSimple;
import java.util.Map;
import java.util.WeakHashMap;

import dorrilor.core.Provider0;
import dorrilor.reflect.InvokeMethod;

/**
 * Each instance carries the working state of one generation pass in its fields, and both providers
 * below create a fresh instance per call.
 */
public final class InvokeMethodDirect<T, R> implements Provider0<Class<? extends InvokeMethod<T, R>>> {

	/**
	 * Returns the single shared raw provider, cast to the caller's T and R.
	 */
	public static <T, R> InvokeMethod.Provider<T, R> P() {
		return  (InvokeMethod.Provider<T, R>) PROVIDER;
	}
	
	public static <T, R> InvokeMethod.ProviderClass<T, R> PC() {
		return  (InvokeMethod.ProviderClass<T, R>) PROVIDER_CLASS;
	}
	
	@SuppressWarnings({"rawtypes", "unchecked" })
	private static final InvokeMethod.Provider PROVIDER = new InvokeMethod.Provider<Object, Object>() {
		// Generates or fetches the class, then creates an instance through the public no-argument
		// constructor that makeHeader emits.
		public InvokeMethod<Object, Object> provide(Method method) throws Exception {
			return new InvokeMethodDirect<Object, Object>(method)
						.provide().newInstance();
		}
	};
	
	@SuppressWarnings({"rawtypes", "unchecked" })
	private static final InvokeMethod.ProviderClass PROVIDER_CLASS = new InvokeMethod.ProviderClass<Object, Object>() {
		public Class<? extends InvokeMethod<Object, Object>> provide(Method method) throws Exception {
			return new InvokeMethodDirect<Object, Object>(method).provide();
		}
	};
	
	//method -> class; the generated class holds its method key in a static field, so the map holds
	// the class weakly: the entry lasts as long as the loader that defined the class.
	@SuppressWarnings({"rawtypes", "unchecked" })
	private static final Map<Method, WeakReference<Class<? extends InvokeMethod>>> CACHE = new WeakHashMap(53);
	
	/**
	 * Name of the public static field in the generated class that holds the target Method;
	 * provide() fills it by reflection after defining the class.
	 */
	private static final String METHOD_FIELD_NAME = "m";
	private static final byte[] METHOD_FIELD_UTF = Element.chars2Utf(METHOD_FIELD_NAME);
	
	/**
	 * Field o holds the receiver for instance targets and field r holds the return value; their
	 * names are also exported as UTF bytes.
	 */
	public static final String OBJECT_FIELD_NAME = "o";
	public static final Bytes OBJECT_FIELD_UTF = new BytesSimple(Element.chars2Utf(OBJECT_FIELD_NAME));
	
	public static final String RESULT_FIELD_NAME = "r";
	public static final Bytes RESULT_FIELD_UTF = new BytesSimple(Element.chars2Utf(RESULT_FIELD_NAME));
	
	/**
	 * Two descriptors for getProcedure, one returning Method and one returning Procedure;
	 * makeProcedure emits both with the same body.
	 */
	private static final byte[] GETPROC_NAME = Element.chars2Utf("getProcedure"),
			GETPROC_DESC = Element.chars2Utf("()Ljava/lang/reflect/Method;"),
			GETPROC_OVERDESC = Element.chars2Utf("()Ljava/lang/reflect/Procedure;");
	
	private static final byte[] GETOBJ_NAME = Element.chars2Utf("getObject"), GETOBJ_DESC = Element.chars2Utf("()Ljava/lang/Object;");
	private static final byte[] SETOBJ_NAME = Element.chars2Utf("setObject"), SETOBJ_DESC = Element.chars2Utf("(Ljava/lang/Object;)V");

	private static final byte[] INVOKE_NAME = Element.chars2Utf("invoke");
	
	private static final byte[] GETRESULT_NAME = Element.chars2Utf("getResult"), GETRESULT_DESC = Element.chars2Utf("()Ljava/lang/Object;");
	private static final byte[] SETRESULT_NAME = Element.chars2Utf("setResult"), SETRESULT_DESC = Element.chars2Utf("(Ljava/lang/Object;)V");
	
	private Method method;
	private Class mthClass;
	/**
	 * True for instance targets; it decides whether field o exists, whether invoke loads a
	 * receiver and whether invokevirtual or invokestatic is used.
	 */
	boolean instant;
	private Class[] args;
	private Class argsClass;
	private Class result;
	
	private ExtBytecode bytes;
	private ExtConstants constants;
	
	/**
	 * Constant pool indices shared between the make steps; castExCi stays 0 until makeMustNull
	 * first needs it.
	 */
	private int classCi, superCi, mthClassCi, voidCi, ctorVoidCi, mthCi, objCi, resultCi, castExCi, castExCtorCi;
	
	private InvokeMethodDirect(Method method) {
		if(method == null) throw new NullPointerException();
		this.method = method;
	}
	
	@SuppressWarnings({"rawtypes", "unchecked" })
	public final Class<? extends InvokeMethod<T, R>> provide() throws Exception {
		// Fast path: a live cached class is returned without generating anything.
		synchronized (CACHE) {
			WeakReference<Class<? extends InvokeMethod>> r = CACHE.get(method);
			Class<? extends InvokeMethod> cached = r != null ? r.get() : null;
			if(cached != null) return (Class<? extends InvokeMethod<T, R>>) cached;
		}
		
		mthClass = method.getDeclaringClass();
		
		// Throws for non-public targets that cannot share a package; otherwise the returned name
		// is the package the generated class goes into.
		String pkgName = checkPackage(mthClass, method.getModifiers());
		args = method.getParameterTypes();
		argsClass = ArgumentsField.PC.provide(args);
		result = method.getReturnType();
		
		//ClassLoader
		ClassLoader descendant = mthClass.getClassLoader();
		// Each checkClassLoader call folds one more loader into the choice, so the chosen loader
		// combines the declaring class, the argument holder class and the return type.
		descendant = ArgumentsField.checkClassLoader(descendant, argsClass.getClassLoader());
		descendant = ArgumentsField.checkClassLoader(descendant, result.getClassLoader());
		
		instant = method.getKind().isMatching(ProcKind.INSTANCE);
		String className = Class.generateName(ArgumentsField.allocId(), pkgName, "kirimd");
		// A fresh bytecode per call; every make step adds entries to its constant pool.
		bytes = new ExtBytecode(Bytecode.EMPTY);
		constants = bytes.getCons();
		
		makeHeader(Element.chars2Utf(Class.getInternalName(className)));
		
		makeFields();
		makeProcedure();
		makeObject();
		makeInvoke();
		makeResult();
		
		Class imthClass;
		// Checked again under the lock because two threads may both miss above and generate in
		// parallel. Only the first thread to get here defines and caches its class, and the other
		// returns that class instead of its own bytes.
		synchronized (CACHE) {
			WeakReference<Class<? extends InvokeMethod>> r = CACHE.get(method);
			imthClass = r != null ? r.get() : null;
			if(imthClass == null) {
				imthClass = descendant.makeClass(className, bytes, mthClass.getProtectionDomain(), false)
							.asSubclass(InvokeMethod.class);
				// The static field must be filled before the class is cached or returned, since
				// getProcedure reads it; the null receiver addresses the static field.
				imthClass.getField(METHOD_FIELD_NAME).set(null, method);
				CACHE.put(method, new WeakReference<Class<? extends InvokeMethod>>(imthClass));
			}
		}
		return imthClass;
	}
	
	/**
	 * A public member of a public class may be reached from any package, so the empty package name
	 * is returned; a non-public class or member forces the generated class into the same package as
	 * the target.
	 */
	private static String checkPackage(Class clazz, int modifiers) {
		// Both masks must carry PUBLIC. For example, a public method in a public class gives a
		// nonzero result and the empty name, while a public method in a package-private class
		// gives 0 and falls through.
		if((clazz.getModifiers() & modifiers & Modifier.PUBLIC) != 0) {
			return "";
		}
		
		// Non-public classes of the bootstrap loader, whose class loader is null, are refused
		// here.
		if(clazz.getClassLoader() == null) {
			throw new IllegalArgumentException("Non-public bootstrap class not allowed");
		}
		
		Package pkg = clazz.getPackage();
		if(pkg == null) throw new IllegalArgumentException("Package info of the class not found");
		// A sealed package only accepts classes from its own code source, so a generated class
		// could not join it.
		if(pkg.isSealed()) {
			throw new IllegalArgumentException("Sealed package of non-public class not allowed");
		}
		return pkg.getName();
	}
	
	private void makeHeader(byte[] classNameUtf) {
		classCi = constants.putClass(constants.putUtf(classNameUtf));
		// The superclass is the argument holder class, so invoke can reach its fields through
		// superCi.
		superCi = constants.putClass(constants.putUtf(argsClass.getInternalUtf()));
		mthClassCi = constants.putClass(constants.putUtf(mthClass.getInternalUtf()));
		
		int ctorCi = constants.putUtf(Procedure.CTOR_NAMEUTF);
		voidCi = constants.putUtf(Procedure.VOID_DESC);
		ctorVoidCi = constants.putNameDesc(ctorCi, voidCi);
		
		bytes.getHead().setModifier(Modifier.PUBLIC | Modifier.FINAL | 0x0020);
		bytes.getHead().setClassCi(classCi);
		bytes.getHead().setSuperCi(superCi);
		bytes.getHead().appendInterface(constants.putClass(constants.putUtf(InvokeMethod.class.getInternalUtf())));
		
		//<init>
		ExtProcedure proc = new ExtProcedure(constants, Procedure.EMPTY);
		proc.setModifier(Modifier.PUBLIC);
		proc.setNameCi(ctorCi);
		proc.setDescCi(voidCi);

		// The constructor only calls the superclass no-argument constructor, which needs one local
		// for this and one stack slot.
		Instruction ins = new Instruction(16);
		ins.ins0(Opcode.aload_0);
		ins.insU2(Opcode.invokespecial, constants.putCproc(superCi, ctorVoidCi));
		ins.ins0(Opcode._return);
		
		ExtCode code = proc.getCode();
		code.setLocalN(1);
		code.setStackN(1);
		code.setIns(ins, false);
		
		bytes.getProcs().appendProc(proc);
	}
	
	private void makeFields() {
		//method
		int mthNameCi = constants.putUtf(METHOD_FIELD_UTF);
		int mthDescCi = constants.putUtf(Method.class.getDescriptorUtf());
		mthCi = constants.putField(classCi, constants.putNameDesc(mthNameCi, mthDescCi));
		
		ExtField field = new ExtField(constants, Field.EMPTY);
		field.setModifier(Modifier.PUBLIC | Modifier.STATIC);
		field.setNameCi(mthNameCi);
		field.setDescCi(mthDescCi);
		bytes.getFields().appendField(field);
		
		//obj
		if(instant) {
			int objNameCi = constants.putUtf(OBJECT_FIELD_UTF);
			int objDescCi = constants.putUtf(mthClass.getDescriptorUtf());
			objCi = constants.putField(classCi, constants.putNameDesc(objNameCi, objDescCi));
			
			field = new ExtField(constants, Field.EMPTY);
			field.setModifier(Modifier.PUBLIC);
			field.setNameCi(objNameCi);
			field.setDescCi(objDescCi);
			bytes.getFields().appendField(field);
		}
		
		//result
		if (result != void.class) {
			int resultNameCi = constants.putUtf(RESULT_FIELD_UTF);
			int resultDescCi = constants.putUtf(result.getDescriptorUtf());
			resultCi = constants.putField(classCi, constants.putNameDesc(resultNameCi, resultDescCi));
			
			field = new ExtField(constants, Field.EMPTY);
			field.setModifier(Modifier.PUBLIC);
			field.setNameCi(resultNameCi);
			field.setDescCi(resultDescCi);
			bytes.getFields().appendField(field);
		}
	}
	
	private void makeProcedure() {
		//getProcedure
		int getNameCi = constants.putUtf(GETPROC_NAME);
		ExtProcedure proc = new ExtProcedure(constants, Procedure.EMPTY);
		proc.setModifier(Modifier.PUBLIC);
		proc.setNameCi(getNameCi);
		proc.setDescCi(constants.putUtf(GETPROC_DESC));
		
		Instruction ins = new Instruction(16);
		// The same instruction list is reused for the second variant below.
		ins.insU2(Opcode.getstatic, mthCi);
		ins.ins0(Opcode.areturn);
		
		ExtCode code = proc.getCode();
		code.setLocalN(1);
		code.setStackN(1);
		code.setIns(ins, false);
		
		bytes.getProcs().appendProc(proc);
		
		//getProcedure override
		proc = new ExtProcedure(constants, Procedure.EMPTY);
		// A second getProcedure with the Procedure return descriptor and the same body, so callers
		// typed against either return type read the same field.
		proc.setModifier(Modifier.PUBLIC | 0x0040 | 0x1000);
		proc.setNameCi(getNameCi);
		proc.setDescCi(constants.putUtf(GETPROC_OVERDESC));
		
		code = proc.getCode();
		code.setLocalN(1);
		code.setStackN(1);
		code.setIns(ins, false);
		
		bytes.getProcs().appendProc(proc);
	}
	
	/**
	 * Emits code that consumes the reference on top of the stack: null jumps past, anything else
	 * throws a new ClassCastException. The exception constants are added to the pool only on first
	 * use.
	 */
	private void makeMustNull(Instruction ins) {
		if(castExCi <= 0) {
			castExCi = constants.putClass(constants.putUtf(ClassCastException.class.getInternalUtf()));
			castExCtorCi = constants.putCproc(castExCi, ctorVoidCi);
		}
		
		// insJump2 records the branch, and jumpTo below patches it to land after the throw
		// sequence.
		int jump = ins.insJump2(Opcode.ifnull);
		ins.insU2(Opcode._new, castExCi);
		ins.ins0(Opcode.dup);
		ins.insU2(Opcode.invokespecial, castExCtorCi);
		ins.ins0(Opcode.athrow);
		ins.jumpTo(jump);
	}
	
	private void makeObject() {
		//getObject
		ExtProcedure proc = new ExtProcedure(constants, Procedure.EMPTY);
		proc.setModifier(Modifier.PUBLIC);
		proc.setNameCi(constants.putUtf(GETOBJ_NAME));
		proc.setDescCi(constants.putUtf(GETOBJ_DESC));
		
		Instruction ins = new Instruction(16);
		// Static targets have no receiver field, so getObject returns null.
		if(instant) {
			ins.ins0(Opcode.aload_0);
			ins.insU2(Opcode.getfield, objCi);
		}
		else {
			ins.ins0(Opcode.aconst_null);
		}
		ins.ins0(Opcode.areturn);
		
		ExtCode code = proc.getCode();
		code.setLocalN(1);
		code.setStackN(1);
		code.setIns(ins, false);
		
		bytes.getProcs().appendProc(proc);
		
		//setObject
		proc = new ExtProcedure(constants, Procedure.EMPTY);
		proc.setModifier(Modifier.PUBLIC | 0x0040 | 0x1000);
		proc.setNameCi(constants.putUtf(SETOBJ_NAME));
		proc.setDescCi(constants.putUtf(SETOBJ_DESC));
		
		ins = new Instruction(32);
		if(instant) {
			ins.ins0(Opcode.aload_0);
			ins.ins0(Opcode.aload_1);
			// checkcast makes a receiver of the wrong type fail in setObject, not later in invoke;
			// it is skipped for Object since every reference matches.
			if(mthClass != Object.class) {
				ins.insU2(Opcode.checkcast, mthClassCi);
			}
			ins.insU2(Opcode.putfield, objCi);
		}
		else {
			// A static target has no receiver, so only null is accepted.
			ins.ins0(Opcode.aload_1);
			makeMustNull(ins);
		}
		ins.ins0(Opcode._return);
		
		code = proc.getCode();
		code.setLocalN(2);
		code.setStackN(2);
		code.setIns(ins, false);
		
		bytes.getProcs().appendProc(proc);
	}
	
	private void makeInvoke() {
		ExtProcedure proc = new ExtProcedure(constants, Procedure.EMPTY);
		proc.setModifier(Modifier.PUBLIC);
		proc.setNameCi(constants.putUtf(INVOKE_NAME));
		proc.setDescCi(voidCi);
		
		proc.getExceptions().appendException(
				constants.putClass(constants.putUtf(Exception.class.getInternalUtf())));
		
		// Buffer size estimate: 64 bytes plus 8 per argument, since each argument adds an aload_0
		// and a getfield.
		Instruction ins = new Instruction(64 + (args.length << 3));
		
		//invokeXxx
		ins.ins0(Opcode.aload_0);
		if(instant) {//obj
			ins.ins0(Opcode.aload_0);
			ins.insU2(Opcode.getfield, objCi);
		}
		
		// stackN starts at 1 and adds, for each argument, the slot count that
		// Opcode.getLocalStackN gives for the first character of the argument's descriptor.
		int stackN = 1;
		for (int i = 0; i < args.length; i++) {//arguments field
			ins.ins0(Opcode.aload_0);
			// Argument i is read from the inherited holder field named by
			// ArgumentsField.getFieldNameUtf(i) and typed with args[i]'s descriptor, so primitives
			// are passed without boxing.
			ins.insU2(Opcode.getfield, constants.putField(superCi,
					constants.putNameDesc(
							constants.putUtf(ArgumentsField.getFieldNameUtf(i)),
							constants.putUtf(args[i].getDescriptorUtf()))));
			stackN += Opcode.getLocalStackN(args[i].getDescriptor().charAt(0));
		}
		
		int nameDesc = constants.putNameDesc(constants.putUtf(method.getNameUtf()), constants.putUtf(method.getDescriptorUtf()));
		
		//invoke
		if(mthClass.isInterface()) {
			ins.insIproc(constants.putIproc(mthClassCi, nameDesc), stackN);
		}
		else {
			ins.insU2(instant ? Opcode.invokevirtual : Opcode.invokestatic, constants.putCproc(mthClassCi, nameDesc));
		}
		
		//save result
		if(result != void.class) {
			// Stores the return value into r, using the this pushed before the operands.
			ins.insU2(Opcode.putfield, resultCi);
		}
		ins.ins0(Opcode._return);
		
		ExtCode code = proc.getCode();
		code.setLocalN(1);
		// The extra slot holds the this reference pushed first for the result store; under it the
		// operands, or afterwards a result of up to two slots.
		code.setStackN(1 + Math.max(stackN, 2));
		code.setIns(ins, false);
		
		bytes.getProcs().appendProc(proc);
	}
	
	private void makeResult() {
		//getResult
		ExtProcedure proc = new ExtProcedure(constants, Procedure.EMPTY);
		proc.setModifier(Modifier.PUBLIC);
		proc.setNameCi(constants.putUtf(GETRESULT_NAME));
		proc.setDescCi(constants.putUtf(GETRESULT_DESC));
		
		Instruction ins = new Instruction(16);
				
		// Void targets have no r field, so getResult returns null.
		if (result != void.class) {
			ins.ins0(Opcode.aload_0);
			ins.insU2(Opcode.getfield, resultCi);
			// insBoxing wraps a primitive result in its wrapper object to match the Object return
			// type.
			ins.insBoxing(constants, result);
		}
		else {
			ins.ins0(Opcode.aconst_null);
		}
		ins.ins0(Opcode.areturn);
		
		ExtCode code = proc.getCode();
		code.setLocalN(2);
		code.setStackN(2);
		code.setIns(ins, false);
		
		bytes.getProcs().appendProc(proc);
		
		//setResult
		proc = new ExtProcedure(constants, Procedure.EMPTY);
		proc.setModifier(Modifier.PUBLIC | 0x0040 | 0x1000);
		proc.setNameCi(constants.putUtf(SETRESULT_NAME));
		proc.setDescCi(constants.putUtf(SETRESULT_DESC));
		
		ins = new Instruction(16);
		
		// insUnboxingNarrow converts the incoming Object to the exact type of r before storing it.
		if (result != void.class) {
			ins.ins0(Opcode.aload_0);
			ins.ins0(Opcode.aload_1);
			ins.insUnboxingNarrow(constants, result);
			ins.insU2(Opcode.putfield, resultCi);
		}
		else {
			// With a void target, any value other than null is rejected with ClassCastException.
			ins.ins0(Opcode.aload_1);
			makeMustNull(ins);
		}
		ins.ins0(Opcode._return);
		
		code = proc.getCode();
		code.setLocalN(3);
		code.setStackN(3);
		code.setIns(ins, false);
		
		bytes.getProcs().appendProc(proc);
	}
}
