/*
 * Injects a class's bytecode within a class loader. Its Provider builds it from three providers:
 * configs, procedure injectors and Injected contexts. Bit 15 of the class modifier records that a
 * class is done.
 */
package dorrilor.inject;

import java.lang.bytecode.Bytecode;
import java.lang.bytecode.ExtBytecode;

import dorrilor.core.Provider3;

public abstract class InjectingClass {
	
	/**
	 * markAlready ORs this bit in and keeps the other bits, so 0x0021 becomes 0x8021.
	 */
	private static final int ALREADY = 0x8000; // bit15 of the class modifier
	
	public abstract void inject(ClassLoader cl, ExtBytecode bc) throws Exception;
	
	public static boolean isAlready(Bytecode bc) { return (bc.getHead().getModifier() & ALREADY) == ALREADY; }
	public static void markAlready(ExtBytecode bc) { bc.getHead().setModifier(bc.getHead().getModifier() | ALREADY); }
	
	public interface Provider<T extends InjectingClass> extends Provider3<T, InjectaConfig.Provider, InjectingProc.Provider, Injected.PProvider> {
		T provide(InjectaConfig.Provider configs, InjectingProc.Provider provider, Injected.PProvider injected) throws Exception;
	}
}
