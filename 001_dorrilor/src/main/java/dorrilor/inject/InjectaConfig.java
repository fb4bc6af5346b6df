/*
 * Describes one class for injection: its Class and bytecode, and, for a given procedure, its
 * injecta procedures and its inner and outer configs. The nested Provider builds a config from a
 * Class, and its helpers keep that config in the class's memo slot.
 */
package dorrilor.inject;

import java.lang.bytecode.Bytecode;
import java.lang.bytecode.Procedure;
import java.util.List;

import dorrilor.core.Provider1;

public interface InjectaConfig {
	
	Class<?> getClazz();
	Bytecode getBytecode();
	Procedure[] getInjectas(Bytecode bc, Procedure proc);
	Procedure getInjecta(Bytecode bc, Procedure proc);
	List<InjectaConfig> getInners(Bytecode bc, Procedure proc);
	List<InjectaConfig> getOuters(Bytecode bc, Procedure proc);
	
	public static abstract class Provider implements Provider1<InjectaConfig, Class> {
		
		public abstract InjectaConfig provide(Class clazz) throws Exception;
		
		public static InjectaConfig getCache(Class clazz) {
			// The cast means a memo of another type raises ClassCastException.
			return (InjectaConfig)clazz.getMemo();
		}
		
		protected static InjectaConfig setCache(Class clazz, InjectaConfig ic) {
			clazz.setMemo(ic);
			return ic;
		}
	}
}
