/*
 * Builds a class at run time for one constructor, and that class calls the constructor through
 * bytecode rather than reflection. provide first looks in a weak cache. On a miss it checks
 * access, gets the argument-holder class from ArgumentsField to use as the superclass, and emits
 * the class through makeHeader, makeFields, makeProcedure, makeInvoke and makeResult. That order
 * matters: the earlier steps fill the constant-pool indexes (classCi, superCi, ctorCi, resultCi
 * and the rest) that the later steps read. The generated invoke reads the inherited argument
 * fields, creates the object and stores it in its result field.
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
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.WeakHashMap;

import dorrilor.core.Provider0;
import dorrilor.reflect.InvokeCtor;

/**
 * Each instance keeps scratch state for one class in its fields, so it serves a single provide
 * call, and P and PC create a fresh one for each request.
 */
public final class InvokeCtorDirect<T> implements Provider0<Class<? extends InvokeCtor<T>>>
{
	@SuppressWarnings("unchecked")
	public static <T> InvokeCtor.Provider<T> P()
	{
		return P;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> InvokeCtor.ProviderClass<T> PC()
	{
		return PC;
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static final InvokeCtor.Provider P = new InvokeCtor.Provider<Object>()
	{
		public InvokeCtor<Object> provide(Constructor<Object> ctor) throws Exception
		{
			// The generated class gets only the no-argument constructor from makeHeader, so
			// newInstance can create it, and every call yields a new instance of the cached class.
			return new InvokeCtorDirect<Object>(ctor).provide().newInstance();
		}
	};
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static final InvokeCtor.ProviderClass PC = new InvokeCtor.ProviderClass<Object>()
	{
		public Class<? extends InvokeCtor<Object>> provide(Constructor<Object> ctor) throws Exception
		{
			return new InvokeCtorDirect<Object>(ctor).provide();
		}
	};
	
	// The generated class holds its constructor key in a static field, so the map holds the class
	// weakly: the entry lasts as long as the loader that defined the class.
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static final Map<Constructor<?>, WeakReference<Class<? extends InvokeCtor>>> CACHE = new WeakHashMap<Constructor<?>, WeakReference<Class<? extends InvokeCtor>>>(53);
	
	private static final String CTOR_FIELD_NAME = "c";
	private static final byte[] CTOR_FIELD_UTF = Element.chars2Utf(CTOR_FIELD_NAME);
	
    public static final String RESULT_FIELD_NAME = "r";
    private static final byte[] RESULT_FIELD_UTF = Element.chars2Utf(RESULT_FIELD_NAME);
    
    private static final byte[] GETPROC_NAME = Element.chars2Utf("getProcedure");
    private static final byte[] GETPROC_DESC = Element.chars2Utf("()Ljava/lang/reflect/Constructor;");
    private static final byte[] GETPROC_OVERDESC = Element.chars2Utf("()Ljava/lang/reflect/Procedure;");

    private static final byte[] INVOKE_NAME = Element.chars2Utf("invoke");
    
    private static final byte[] GETRESULT_NAME = Element.chars2Utf("getResult");
    private static final byte[] GETRESULT_DESC = Element.chars2Utf("()Ljava/lang/Object;");
    private static final byte[] SETRESULT_NAME = Element.chars2Utf("setResult");
    private static final byte[] SETRESULT_DESC = Element.chars2Utf("(Ljava/lang/Object;)V");
    
	private Constructor<T> ctor;
	
	/**
	 * The constructor's declaring class, its parameter types and the holder class made for them,
	 * all set at the start of provide.
	 */
	private Class ctorClass;
	private Class[] args;
	private Class argsClass;
	
	private ExtBytecode bytes;
	private ExtConstants cons;
	
	/**
	 * Constant-pool indexes set by makeHeader and makeFields and read by the later make steps;
	 * they belong to the bytes currently being built.
	 */
	private int classCi;
	private int superCi;
	private int ctorClassCi;
	private int procCtorCi;
	private int voidCi;
	private int ctorCi;
	private int resultCi;
	
	private InvokeCtorDirect(Constructor<T> c)
	{
		// A null constructor fails here with a NullPointerException, because throwing null raises
		// one.
		if(c == null) throw null;
		this.ctor = c;
	}
	
	public Class<? extends InvokeCtor<T>> provide() throws Exception
	{
		synchronized(CACHE)
		{
			@SuppressWarnings("rawtypes")
			WeakReference<Class<? extends InvokeCtor>> r = CACHE.get(this.ctor);
			Class<? extends InvokeCtor> c = r != null ? r.get() : null;
			
			// Fast path: a class already made for this constructor and not yet collected is
			// returned without building anything.
			if(c != null) return (Class<? extends InvokeCtor<T>>)c;
		}
		
		this.ctorClass = this.ctor.getDeclaringClass();
		String pkgName = checkPackage(this.ctorClass, this.ctor.getModifiers());
		
		this.args = this.ctor.getParameterTypes();
		// The generated class extends this holder and reads its argument fields, so the holder
		// must exist before the header is written.
		this.argsClass = ArgumentsField.PC.provide(this.args);
		
		// The loader returned here defines the generated class, which refers to both the holder
		// and the constructor's class.
		ClassLoader descendant = ArgumentsField.checkClassLoader(this.argsClass.getClassLoader(), this.ctorClass.getClassLoader());
		
		String className = Class.generateName(ArgumentsField.allocId(), pkgName, "kiricd");
		
		// The bytes are built outside the lock, so two threads may build at once; the recheck
		// below lets only one of them define a class.
		this.bytes = new ExtBytecode(Bytecode.EMPTY);
		this.cons = this.bytes.getCons();
		
		this.makeHeader(Element.chars2Utf(Class.getInternalName(className)));
		this.makeFields();
		this.makeProcedure();
		this.makeInvoke();
		this.makeResult();
		
		synchronized(CACHE)
		{
			@SuppressWarnings("rawtypes")
			WeakReference<Class<? extends InvokeCtor>> r = CACHE.get(this.ctor);
			Class<? extends InvokeCtor> ictorClass = r != null ? r.get() : null;
			
			// Another thread may have defined and cached a class while these bytes were built; in
			// that case its class is returned and these bytes are dropped.
			if(ictorClass == null)
			{
				ictorClass = descendant.makeClass(className, this.bytes, this.ctorClass.getProtectionDomain(), false)
				.asSubclass(InvokeCtor.class);
				
				// The static field is set before the class enters the cache, so a class taken from
				// the cache always has the constructor that getProcedure returns.
				ictorClass.getField(CTOR_FIELD_NAME).set(null, this.ctor);
				
				CACHE.put(this.ctor, new WeakReference<Class<? extends InvokeCtor>>(ictorClass));
			}
			
			return (Class<? extends InvokeCtor<T>>)ictorClass;
		}
	}
	
    @SuppressWarnings("rawtypes")
	private static String checkPackage(Class clazz, int modifiers)
    {
        // When both the class and the constructor are public, the generated class can call it from
        // any package, and an empty package name is returned.
        if((clazz.getModifiers() & modifiers & Modifier.PUBLIC) != 0) return "";
        
        // Otherwise the generated class must join the constructor's package to reach it, and that
        // is refused for the bootstrap loader, a missing Package or a sealed package.
        if(clazz.getClassLoader() == null) throw new IllegalArgumentException("Non-public bootstrap class not allowed");
        
        Package p = clazz.getPackage();
        
        if(p == null) throw new IllegalArgumentException("Package info of the class not found");
        
        if(p.isSealed()) throw new IllegalArgumentException("Sealed package of non-public class not allowed");
        
        return p.getName();
    }
	
	private void makeHeader(byte[] classNameUtf)
	{
		this.classCi = this.cons.putClass(this.cons.putUtf(classNameUtf));
		this.superCi = this.cons.putClass(this.cons.putUtf(this.argsClass.getInternalUtf()));
		this.ctorClassCi = this.cons.putClass(this.cons.putUtf(this.ctorClass.getInternalUtf()));
		this.procCtorCi = this.cons.putUtf(Procedure.CTOR_NAMEUTF);
		this.voidCi = this.cons.putUtf(Procedure.VOID_DESC);
		
		// 0x0020 is ACC_SUPER
		this.bytes.getHead().setModifier(Modifier.PUBLIC | Modifier.FINAL | 0x0020);
		this.bytes.getHead().setClassCi(this.classCi); 
		this.bytes.getHead().setSuperCi(this.superCi);
		this.bytes.getHead().appendInterface(this.cons.putClass(this.cons.putUtf(InvokeCtor.class.getInternalUtf())));
		
		ExtProcedure pc = new ExtProcedure(this.cons, Procedure.EMPTY);
		pc.setModifier(Modifier.PUBLIC);
		pc.setNameCi(this.procCtorCi);
		pc.setDescCi(this.voidCi);
		
		// The generated constructor only calls the holder's no-argument constructor.
		Instruction ins = new Instruction(4 * 4);
		ins.ins0(Opcode.aload_0);
		ins.insU2(Opcode.invokespecial, this.cons.putCproc(this.superCi, this.cons.putNameDesc(this.procCtorCi, this.voidCi)));
		ins.ins0(Opcode._return);
		
		ExtCode cd = pc.getCode();
		
		cd.setLocalN(1);
		cd.setStackN(1);
		cd.setIns(ins, false);
		
		this.bytes.getProcs().appendProc(pc);
	}
	
	private void makeFields()
	{
		int ctorNameCi = this.cons.putUtf(CTOR_FIELD_UTF);
		int ctorDescCi = this.cons.putUtf(Constructor.class.getDescriptorUtf());
		
		// A field reference to the static constructor field, used by getstatic in makeProcedure.
		this.ctorCi = this.cons.putField(this.classCi, this.cons.putNameDesc(ctorNameCi, ctorDescCi));
		
		ExtField f = new ExtField(this.cons, Field.EMPTY);
		f.setModifier(Modifier.PUBLIC | Modifier.STATIC);
		f.setNameCi(ctorNameCi);
		f.setDescCi(ctorDescCi);
		
		this.bytes.getFields().appendField(f);
		
		int resultNameCi = this.cons.putUtf(RESULT_FIELD_UTF);
		// The result field is typed as the constructor's class, so invoke can store the new object
		// with no cast.
		int resultDescCi = this.cons.putUtf(this.ctorClass.getDescriptorUtf());
		
		this.resultCi = this.cons.putField(this.classCi, this.cons.putNameDesc(resultNameCi, resultDescCi));
		
		f = new ExtField(this.cons, Field.EMPTY);
		f.setModifier(Modifier.PUBLIC);
		f.setNameCi(resultNameCi);
		f.setDescCi(resultDescCi);
		
		this.bytes.getFields().appendField(f);
	}
	
	private void makeProcedure()
	{
		int getNameCi = this.cons.putUtf(GETPROC_NAME); 
		
		ExtProcedure pc = new ExtProcedure(this.cons, Procedure.EMPTY);
		pc.setModifier(Modifier.PUBLIC);
		pc.setNameCi(getNameCi);
		pc.setDescCi(this.cons.putUtf(GETPROC_DESC));
		
		Instruction ins = new Instruction(4 * 4);
		ins.insU2(Opcode.getstatic, this.ctorCi);
		ins.ins0(Opcode.areturn);
		
		ExtCode cd = pc.getCode();
		
		cd.setLocalN(1);
		cd.setStackN(1);
		cd.setIns(ins, false);
		
		this.bytes.getProcs().appendProc(pc);
		
		// The bridge reuses the same instructions, since the returned Constructor also serves for
		// the Procedure return type; calls made with that descriptor reach the same code.
		pc = new ExtProcedure(this.cons, Procedure.EMPTY);
		// 0x0040 is bridge, 0x1000 is synthetic
		pc.setModifier(Modifier.PUBLIC | 0x0040 | 0x1000);
		pc.setNameCi(getNameCi);
		pc.setDescCi(this.cons.putUtf(GETPROC_OVERDESC));
		
		cd = pc.getCode();
		
		cd.setLocalN(1);
		cd.setStackN(1);
		cd.setIns(ins, false);
		
		this.bytes.getProcs().appendProc(pc);
	}
	
	private void makeInvoke()
	{
		ExtProcedure pc = new ExtProcedure(this.cons, Procedure.EMPTY);
		pc.setModifier(Modifier.PUBLIC);
		pc.setNameCi(this.cons.putUtf(INVOKE_NAME));
		pc.setDescCi(this.voidCi);
		// The throws clause lets whatever the constructor throws propagate out of invoke.
		pc.getExceptions().appendException(this.cons.putClass(this.cons.putUtf(Exception.class.getInternalUtf())));
		
		Instruction ins = new Instruction(4 * 16 + 4 * 2 * this.args.length);
		// this is pushed first so that it sits under the new object for the final putfield.
		ins.ins0(Opcode.aload_0);
		ins.insU2(Opcode._new, this.ctorClassCi);
		ins.ins0(Opcode.dup);
		
		int stackN = 1;
		
		for(int i = 0; i < this.args.length; i++)
		{
			ins.ins0(Opcode.aload_0);
			// Each argument is read from the inherited holder field named for its index, using the
			// parameter's descriptor, so the arguments are pushed in declaration order to match
			// the constructor descriptor.
			ins.insU2(Opcode.getfield, this.cons.putField(this.superCi, this.cons.putNameDesc(this.cons.putUtf(ArgumentsField.getFieldNameUtf(i)), this.cons.putUtf(this.args[i].getDescriptorUtf()))));
			
			// Adds the slot count that Opcode.getLocalStackN gives for the first descriptor
			// character of the parameter.
			stackN += Opcode.getLocalStackN(this.args[i].getDescriptor().charAt(0));
		}

		// invokespecial consumes the duplicate and the arguments, which leaves this and the
		// initialized object for putfield.
		ins.insU2(Opcode.invokespecial, this.cons.putCproc(this.ctorClassCi, this.cons.putNameDesc(this.procCtorCi, this.cons.putUtf(this.ctor.getDescriptorUtf()))));
		
		ins.insU2(Opcode.putfield, this.resultCi);
		ins.ins0(Opcode._return);
		
		ExtCode cd = pc.getCode();
		
		cd.setLocalN(1);
		// The 2 covers this and the new object under the starting count of 1 for the dup; for
		// example, two single-slot arguments give stackN 3 and a maximum stack of 5.
		cd.setStackN(2 + stackN);
		
		cd.setIns(ins, false);
		
		this.bytes.getProcs().appendProc(pc);
	}
	
	private void makeResult()
	{
		ExtProcedure pc = new ExtProcedure(this.cons, Procedure.EMPTY);
		pc.setModifier(Modifier.PUBLIC);
		pc.setNameCi(this.cons.putUtf(GETRESULT_NAME));
		pc.setDescCi(this.cons.putUtf(GETRESULT_DESC));
		
		Instruction ins = new Instruction(4 * 4);
		ins.ins0(Opcode.aload_0);
		// Returns the stored object, or null before invoke or setResult has run.
		ins.insU2(Opcode.getfield, this.resultCi);
		ins.ins0(Opcode.areturn);

		ExtCode cd = pc.getCode();
		
		cd.setLocalN(1);
		cd.setStackN(1);
		cd.setIns(ins, false);

		this.bytes.getProcs().appendProc(pc);
		
		pc = new ExtProcedure(this.cons, Procedure.EMPTY);
		pc.setModifier(Modifier.PUBLIC);
		pc.setNameCi(this.cons.putUtf(SETRESULT_NAME));
		pc.setDescCi(this.cons.putUtf(SETRESULT_DESC));
		
		ins = new Instruction(4 * 4);
		ins.ins0(Opcode.aload_0);
		ins.ins0(Opcode.aload_1);
		// The parameter arrives as Object, so it is cast to the constructor's class before the
		// typed field is written; any other type fails with ClassCastException.
		ins.insU2(Opcode.checkcast, this.ctorClassCi);
		ins.insU2(Opcode.putfield, this.resultCi);
		ins.ins0(Opcode._return);

		cd = pc.getCode();
		
		cd.setLocalN(2);
		cd.setStackN(2);
		cd.setIns(ins, false);

		this.bytes.getProcs().appendProc(pc);
	}
}
