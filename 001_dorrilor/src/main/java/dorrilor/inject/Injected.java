/*
 * Static placeholders throw an Error with EX until a call to them is rewritten. An abstract
 * per-call-site API has one i-method per placeholder. A PProvider turns an ExtBytecode into a
 * Provider, which gives an Injected for each procedure and instruction. Proc mirrors the
 * placeholder names as encoded bytes.
 */
package dorrilor.inject;

import java.lang.bytecode.Element;
import java.lang.bytecode.ExtBytecode;
import java.lang.bytecode.ExtProcedure;
import java.lang.bytecode.Instruction;
import java.util.Bytes;
import java.util.BytesSimple;

import dorrilor.core.Provider1;
import dorrilor.core.Provider2;

public abstract class Injected {
	
	/**
	 * Message of the Error each placeholder throws when it runs unrewritten.
	 */
	public static final String EX = "need injecting";
	
	/**
	 * Only the signatures of these matter to a call site, because every body throws at once.
	 */
	public static void checkInject() { throw new Error(EX); }
	public static String getName() { throw new Error(EX); }
	public static String getDesc() { throw new Error(EX); }
	public static String getNameDesc() { throw new Error(EX); }
	public static Object getObject() { throw new Error(EX); }
	public static Class getClazz() { throw new Error(EX); }
	public static Object getObjectOrClazz() { throw new Error(EX); }
	public static int getArgN() { throw new Error(EX); }
	public static void readArgs(InjectedArgs intf) { throw new Error(EX); }
	public static void invoke() { throw new Error(EX); }
	public static void readResult(InjectedResult intf) { throw new Error(EX); }
	public static void returns() { throw new Error(EX); }
	public static void returnDefault() { throw new Error(EX); }
	
	public abstract ExtBytecode getBytecode();
	public abstract ExtProcedure getProcedure();
	public abstract Instruction getInstruction();
	public abstract int getLocalN();
	public abstract int getStackNmax();
	public abstract int getStackNtotal();
	
	public abstract boolean isNoInvoke();
	
	/**
	 * Each handler corresponds to the placeholder of the same name without the i, returns a long,
	 * and may throw InjectException.
	 */
	public abstract long iCheckInject() throws InjectException;
	public abstract long iGetName() throws InjectException;
	public abstract long iGetDesc() throws InjectException;
	public abstract long iGetNameDesc() throws InjectException;
	public abstract long iGetObject() throws InjectException;
	public abstract long iGetClazz() throws InjectException;
	public abstract long iGetObjectOrClazz() throws InjectException;
	public abstract long iGetArgN() throws InjectException;
	public abstract long iReadArgs() throws InjectException;
	public abstract long iInvoke() throws InjectException;
	public abstract long iReadResult() throws InjectException;
	public abstract long iReturns() throws InjectException;
	public abstract long iReturnDefault() throws InjectException;
	
	/**
	 * Dispatches by a placeholder name given as raw bytes or as Bytes, such as a Proc utf value.
	 */
	public abstract long injectByName(byte[] m) throws InjectException;
	public abstract long injectByName(Bytes m) throws InjectException;
	
	/**
	 * Built for one bytecode by a PProvider, then asked for one Injected per procedure and
	 * instruction.
	 */
	public interface Provider<T extends Injected> extends Provider2<T, ExtProcedure, Instruction> {
		T provide(ExtProcedure proc, Instruction ai) throws Exception;
		ExtBytecode getBytecode();
	}
	
	public interface PProvider<T extends Provider> extends Provider1<T, ExtBytecode> {
		T provide(ExtBytecode bc) throws Exception;
	}
	
	/**
	 * One constant per static placeholder, each checked against Injected's declared methods.
	 */
	public static enum Proc {
		
		checkInject,	getName,	getDesc,	getNameDesc,
		getObject,		getClazz,	getObjectOrClazz,
		getArgN,		readArgs,	invoke,		readResult,
		returns,		returnDefault,
		;
		
		public final Bytes utf;
		
		private Proc() {
			try {
				// A constant without a placeholder of its name fails here and stops class initialisation.
				boolean found = false;
				// A method of any signature with this name passes, because only the name is
				// compared.
				for (java.lang.reflect.Method m : Injected.class.getDeclaredMethods()) found |= m.getName().equals(name()); // cannot be overloaded
				if (!found) throw new NoSuchMethodException(name());
			} catch (Exception ex) {
				throw new ExceptionInInitializerError(ex);
			}
			utf = new BytesSimple(Element.chars2Utf(name()));
		}
	}
}
