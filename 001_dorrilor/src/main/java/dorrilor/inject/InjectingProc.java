/*
 * Rewrites one procedure with an Injected context; its Provider takes an injecta constant pool and
 * the injected bytecode.
 */
package dorrilor.inject;

import java.lang.bytecode.Constants;
import java.lang.bytecode.ExtBytecode;
import java.lang.bytecode.Procedure;

import dorrilor.core.Provider2;

public interface InjectingProc {

	ExtBytecode getInjectedBytecode();
	Constants getInjectaConstants();
	
	void inject(Procedure p, Injected ijed, boolean skipMax) throws InjectException;
	
	public interface Provider<T extends InjectingProc> extends Provider2<T, Constants, ExtBytecode> {
		T provide(Constants cons, ExtBytecode injed) throws Exception;
	}
}
