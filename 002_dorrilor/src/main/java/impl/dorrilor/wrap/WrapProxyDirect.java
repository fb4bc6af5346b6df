/*
 * Generates at run time a final class that implements a given interface and wraps one target
 * object. Each non-static, non-final method either forwards straight to the wrapped object or,
 * when it is in the chosen set, packs the target and arguments into an instance of a per-method
 * InvokeMethodDirect class. That instance goes to a ProxyMethod held in a static field, and the
 * result is read back from it afterwards. provide fills the constant pool, then the fields, header
 * and constructor, then one body per method, and finally defines the class and stores the proxy in
 * it.
 */
package impl.dorrilor.wrap;

import impl.dorrilor.reflect.ArgumentsField;
import impl.dorrilor.reflect.InvokeMethodDirect;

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
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;

import dorrilor.core.Provider3;
import dorrilor.reflect.InvokeMethod;
import dorrilor.wrap.ProxyMethod;
import dorrilor.wrap.WrapProxy;

/**
 * Direct implementation of {@link WrapProxyImpl}.
 */
public final class WrapProxyDirect<W> implements 
        Provider3<WrapProxyImpl<W>, Collection<Method>, ProxyMethod, String> {
    /**
     * One stateless provider serves every W; the unchecked cast only adapts its type.
     */
    public static <W> WrapProxy.Provider<W> P() { return (WrapProxy.Provider<W>) P; }
    
    @SuppressWarnings("rawtypes") 
    private static final WrapProxy.Provider P = new WrapProxyImpl.Provider<Object>(){
        @Override protected WrapProxyImpl<Object> doProvide(Class<Object> clazz, Collection<Method> methods, 
                ProxyMethod proxy, String packageName) throws Exception {
            // A new generator is made per call because the build state sits in instance fields.
            return new WrapProxyDirect<Object>(clazz).provide(methods, proxy, packageName);
        }
    };
    
    public static final String WRAPPED_FIELD_NAME = "w";
    private static final String PROXY_FIELD_NAME = "p";
    
    private static final byte[] PROXY_FIELD_UTF = Element.chars2Utf(PROXY_FIELD_NAME);
    private static final byte[] WRAPPED_FIELD_UTF = Element.chars2Utf(WRAPPED_FIELD_NAME);
    
    private static final byte[] CTOR_DESC = Element.chars2Utf("(Ljava/lang/Object;)V");
    private static final byte[] INVOKE_NAME = Element.chars2Utf("invoke");
    /**
     * invoke returns void; a proxied method reads its result back from the invocation object's
     * result field instead.
     */
    private static final byte[] INVOKE_DESC = Element.chars2Utf(
            "(" + InvokeMethod.class.getDescriptor() + ")V");
    
    /**
     * Only its name and descriptor are used, to recognise equals(Object) among the wrapped
     * methods.
     */
    private static final Method EQUALS_METHOD;
    static { try {
        EQUALS_METHOD = Object.class.getMethod("equals", Object.class);
    } catch ( Exception e ) { throw e.toRuntimeException(); }}

    private Class<W> wrapped;
    
    /**
     * Per-generation state: the class under construction plus the constant-pool indices that
     * provide, makeFields and makeHeader fill and the method builders read.
     */
    private ExtBytecode bytes; 
        private ExtConstants cons; 
        private int classCi, superCi, wrappedClsCi; 
        private int voidCi, ctorVoidCi;
        private int wrappedObjCi, proxyCi, proxyFdCi;
        private int invokeObjNameCi, invokeResultNameCi, invokeCi;
    
    private WrapProxyDirect(Class<W> clazz) {
        if ( clazz == null ) throw new NullPointerException();
        this.wrapped = clazz;
    }
    
    @Override public WrapProxyImpl<W> provide(Collection<Method> methods, ProxyMethod proxy, String pkgName) 
            throws Exception {  // no null
        // The name combines an id from ArgumentsField.allocId(), the package chosen by
        // precheckPackage (empty for a public interface) and a fixed tag.
        String className = Class.generateName(ArgumentsField.allocId(), pkgName, "kiwwpd");
        
        bytes = new ExtBytecode(Bytecode.EMPTY); 
        cons = bytes.getCons();
        
            classCi = cons.putClass(cons.putUtf(Element.chars2Utf(Class.getInternalName(className))));
            superCi = cons.putClass(cons.putUtf(Object.class.getInternalUtf()));
            // Also the owner in every forwarding invokeinterface emitted by makeWrapMethod.
            wrappedClsCi = cons.putClass(cons.putUtf(wrapped.getInternalUtf())); // is interface
            proxyCi = cons.putClass(cons.putUtf(ProxyMethod.class.getInternalUtf())); // p field out-ci
        
        // makeFields needs classCi, makeHeader needs superCi, wrappedClsCi and proxyCi, and the
        // method builders need the indices these two set, so this order is fixed.
        makeFields();
        makeHeader(); 
        
        for ( Method m: wrapped.getAllMethods() ) {
            if ( (m.getModifiers() & Modifier.STATIC) != 0 || (m.getModifiers() & Modifier.FINAL) != 0 ) continue;
            if ( methods.contains(m) ) makeWrapProxyMethod(m); else makeWrapMethod(m); // directly
        }
        
        // Defined with the wrapped type's protection domain by whichever of its loader and this
        // library's loader descends from the other, so both the interface (even a non-public one
        // in pkgName) and the proxy side stay accessible; a JDK interface has the null loader.
        Class wrapper = ArgumentsField.checkClassLoader(wrapped.getClassLoader(), ArgumentsField.class.getClassLoader()).makeClass(className, bytes, wrapped.getProtectionDomain(), false);
        
        // p is static, so every instance of the generated class shares this proxy; it is set
        // before any instance exists, because instances are only made through the returned
        // WrapProxyImpl.
        wrapper.getField(PROXY_FIELD_NAME).set(null, proxy);
        return new WrapProxyImpl<W>(wrapper);
    }
    
    private void makeFields() {
        int wpedNameCi = cons.putUtf(WRAPPED_FIELD_UTF);
        int wpedDescCi = cons.putUtf(wrapped.getDescriptorUtf());
        // This field reference is used by the constructor's putfield and by each method's getfield
        // of the wrapped object.
        wrappedObjCi = cons.putField(classCi, cons.putNameDesc(wpedNameCi, wpedDescCi));
        ExtField f = new ExtField(cons, Field.EMPTY);
            f.setModifier(Modifier.PUBLIC);
            f.setNameCi(wpedNameCi);
            f.setDescCi(wpedDescCi);
        bytes.getFields().appendField(f);
        
        int proxyNameCi = cons.putUtf(PROXY_FIELD_UTF);
        int proxyDescCi = cons.putUtf(ProxyMethod.class.getDescriptorUtf());
        proxyFdCi = cons.putField(classCi, cons.putNameDesc(proxyNameCi, proxyDescCi));
        f = new ExtField(cons, Field.EMPTY);
            // Static, so generated methods reach the proxy with getstatic.
            f.setModifier(Modifier.PUBLIC | Modifier.STATIC);
            f.setNameCi(proxyNameCi);
            f.setDescCi(proxyDescCi);
        bytes.getFields().appendField(f);
    }
    
    private void makeHeader() { // class header and ctor storing the wrapped object
        int ctorCi = cons.putUtf(Procedure.CTOR_NAMEUTF);
        voidCi = cons.putUtf(Procedure.VOID_DESC);
        ctorVoidCi = cons.putNameDesc(ctorCi, voidCi);
        invokeObjNameCi = cons.putUtf(InvokeMethodDirect.OBJECT_FIELD_UTF);
        invokeResultNameCi = cons.putUtf(InvokeMethodDirect.RESULT_FIELD_UTF);
        invokeCi = cons.putIproc(proxyCi, cons.putNameDesc(cons.putUtf(INVOKE_NAME), cons.putUtf(INVOKE_DESC)));
        
        bytes.getHead().setModifier(Modifier.FINAL | Modifier.PUBLIC | 0x20 /* ACC_SUPER */);
        bytes.getHead().setClassCi(classCi);
        bytes.getHead().setSuperCi(superCi);
        bytes.getHead().appendInterface(wrappedClsCi);
        
        ExtProcedure pc = new ExtProcedure(cons, Procedure.EMPTY);
            pc.setModifier(Modifier.PUBLIC);
            pc.setNameCi(ctorCi); // ctor(Object)
            pc.setDescCi(cons.putUtf(CTOR_DESC));
        
        Instruction ins = new Instruction();
        
        ins.ins0(Opcode.aload_0);
        ins.insU2(Opcode.invokespecial, cons.putCproc(superCi, ctorVoidCi)); // super()
        
        ins.ins0(Opcode.aload_1);
        // ifnull jumps to the tail, where athrow on a null reference raises NullPointerException,
        // so a wrapper never holds a null w.
        int tag = ins.insJump2(Opcode.ifnull);
        // non-null branch
        ins.ins0(Opcode.aload_0);
        ins.ins0(Opcode.aload_1);
        ins.insU2(Opcode.putfield, wrappedObjCi);
        ins.ins0(Opcode._return); // return void
        // null branch
        ins.jumpTo(tag); 
        ins.ins0(Opcode.aconst_null);
        ins.ins0(Opcode.athrow);
        
        ExtCode cd = pc.getCode();
        // The constructor actually uses two locals (this and the argument) and at most two stack
        // entries.
        cd.setLocalN(20); // enough
        cd.setStackN(300); 
        cd.setIns(ins, false); 
        
        bytes.getProcs().appendProc(pc);
    }
    
    private void makeWrapMethod(Method m) { 
        int nameCi = cons.putUtf(m.getNameUtf());
        int descCi = cons.putUtf(m.getDescriptorUtf());
        
        ExtProcedure pc = new ExtProcedure(cons, Procedure.EMPTY);
            // Only the PUBLIC bit is kept, which drops ABSTRACT so the generated method can carry
            // a body.
            pc.setModifier(m.getModifiers() & Modifier.PUBLIC);
            pc.setNameCi(nameCi); 
            pc.setDescCi(descCi);
        
        for ( Class<?> ex: m.getExceptionTypes() ) {
            pc.getExceptions().appendException(cons.putClass(cons.putUtf(ex.getInternalUtf())));
        }
        
        Instruction ins = new Instruction(256);
        
        makeWrappedObj4Equals(ins, m);
        
        ins.ins0(Opcode.aload_0);
        ins.insU2(Opcode.getfield, wrappedObjCi); // getfield w
        int localI = 1;
        // Each argument is loaded from its own slot, and long and double take two slots. For
        // (long, int) the long loads from slot 1, the int from slot 3, and localI ends at 4.
        for ( Class<?> arg: m.getParameterTypes() ) { // 0 for this
            ins.insU1WU2(Opcode.getLoadOp(arg.getDescriptor().charAt(0)), localI);
            localI += Opcode.getLocalStackN(arg.getDescriptor().charAt(0)); 
        }
        // The count passed is localI, the slots of the receiver plus the arguments, which
        // invokeinterface needs; it is 4 in the (long, int) case.
        ins.insIproc(cons.putIproc(wrappedClsCi, cons.putNameDesc(nameCi, descCi)), localI);
        ins.ins0(Opcode.getReturnOp(m.getReturnType().getDescriptor().charAt(0)));
        
        ExtCode cd = pc.getCode();
        cd.setLocalN(localI + 10); // enough
        cd.setStackN(500 + localI); 
        cd.setIns(ins, false); 
        
        bytes.getProcs().appendProc(pc);
    }
    
    private void makeWrapProxyMethod(Method m) throws Exception {
        // A class generated per method, with fields written below for the target, each argument
        // and the result.
        int invCi = cons.putClass(cons.putUtf(InvokeMethodDirect.PC().provide(m).getInternalUtf()));
        
        Class<?>[] args = m.getParameterTypes(); 
        
            // invIndex is the first local slot after this and the arguments, where the invocation
            // object is kept; for (long, int) it is 4, so localI + 10 locals always cover it.
            int invIndex = 1; 
            for ( Class<?> arg: args ) {
                invIndex += Opcode.getLocalStackN(arg.getDescriptor().charAt(0));
            } // 0 this, 1-x args 
        
        ExtProcedure pc = new ExtProcedure(cons, Procedure.EMPTY);
            pc.setModifier(m.getModifiers() & Modifier.PUBLIC);
            pc.setNameCi(cons.putUtf(m.getNameUtf())); 
            pc.setDescCi(cons.putUtf(m.getDescriptorUtf()));
        
        for ( Class<?> ex: m.getExceptionTypes() ) {
            pc.getExceptions().appendException(cons.putClass(cons.putUtf(ex.getInternalUtf())));
        }
        
        Instruction ins = new Instruction(256);
        
            makeWrappedObj4Equals(ins, m); 
        
            ins.insU2(Opcode._new, invCi);
            ins.ins0(Opcode.dup);
            // Built with its no-argument constructor, through the ()V name-and-type shared with
            // super().
            ins.insU2(Opcode.invokespecial, cons.putCproc(invCi, ctorVoidCi)); // invokespecial init
            ins.insU1WU2((byte) 0x3A, invIndex); // astore obj
            ins.insU1WU2((byte) 0x19, invIndex);
                ins.ins0(Opcode.aload_0); // aload wrapped
                ins.insU2(Opcode.getfield, wrappedObjCi);
                // The object field's descriptor is the method's declaring class, not the wrapped
                // interface.
                ins.insU2(Opcode.putfield, cons.putField(invCi, cons.putNameDesc(invokeObjNameCi, 
                        cons.putUtf(m.getDeclaringClass().getDescriptorUtf()))));
            
            int localI = 1; 
            for ( int i = 0; i < args.length; i++ ) {
                ins.insU1WU2((byte) 0x19, invIndex);
                    ins.insU1WU2(Opcode.getLoadOp(args[i].getDescriptor().charAt(0)), localI);
                        localI += Opcode.getLocalStackN(args[i].getDescriptor().charAt(0));
                    // Argument i goes to the field named by ArgumentsField.getFieldNameUtf(i) with
                    // the argument's own descriptor, so primitives are stored unboxed.
                    ins.insU2(Opcode.putfield, cons.putField(invCi, cons.putNameDesc(
                            cons.putUtf(ArgumentsField.getFieldNameUtf(i)), cons.putUtf(args[i].getDescriptorUtf())))); 
            }
        
            ins.insU2(Opcode.getstatic, proxyFdCi); // getstatic p
            ins.insU1WU2((byte) 0x19, invIndex);
            // Argument count 2 covers the proxy receiver and the invocation object.
            ins.insIproc(invokeCi, 2);
            
            // For a non-void method, the result field, typed as the return type, is read after
            // invoke returns and left on the stack for the return below.
            if ( m.getReturnType() != Void.TYPE ) {
                ins.insU1WU2((byte) 0x19, invIndex);
                ins.insU2(Opcode.getfield, cons.putField(invCi, cons.putNameDesc(invokeResultNameCi, 
                        cons.putUtf(m.getReturnType().getDescriptorUtf()))));
            }
            
            ins.ins0(Opcode.getReturnOp(m.getReturnType().getDescriptor().charAt(0)));
        
        ExtCode cd = pc.getCode();
            cd.setLocalN(localI + 10); // enough
            cd.setStackN(500 + localI); 
            cd.setIns(ins, false); 
        
        bytes.getProcs().appendProc(pc);
    }
    
    
    private void makeWrappedObj4Equals(Instruction ins, Method m) {
        if ( !m.equalsNameDesc(EQUALS_METHOD) ) return;
        // if the argument is this wrapper, replace it with the wrapped object
        
        ins.ins0(Opcode.aload_0);
            ins.ins0(Opcode.aload_1);
        // When the argument is not this wrapper, the replacement is skipped, so
        // wrapper.equals(wrapper) becomes w.equals(w) and a proxied equals records w as its
        // argument.
        int tag = ins.insJump2((byte) 0xA6); // if_acmpne
        
        ins.ins0(Opcode.aload_0);
            ins.insU2(Opcode.getfield, wrappedObjCi);
            ins.ins0((byte) 0x4C); // astore1
        ins.jumpTo(tag); // then go on
    }
}
