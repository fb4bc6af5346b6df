/*
 * Binds arguments to a procedure: the arguments are set, invoke runs it, and the result is then
 * read or replaced. Its two providers give, for one procedure, an implementing class or a ready
 * instance.
 */
package dorrilor.reflect;

import java.lang.reflect.Procedure;

import dorrilor.core.Provider1;

public interface Invoking<I extends Procedure, R> extends Arguments {
	
	I getProcedure();
	
	void invoke() throws Exception;
	
	R getResult();
	void setResult(R obj);
	
	public interface ProviderClass<I extends Procedure, R> extends Provider1<Class<? extends Invoking<I, R>>, I> {
		Class<? extends Invoking<I, R>> provide(I procedure) throws Exception;
	}
	
	public interface Provider<I extends Procedure, R> extends Provider1<Invoking<I, R>, I> {
		Invoking<I, R> provide(I procedure) throws Exception;
	}
}
