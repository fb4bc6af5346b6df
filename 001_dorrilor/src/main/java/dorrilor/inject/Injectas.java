package dorrilor.inject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented @Retention(RetentionPolicy.RUNTIME) @Target({ElementType.TYPE, ElementType.METHOD})
/**
 * For type: when loading a class, load its outer/inner classes and inject those classes.<br/>
 * For method: when scanning and injecting the method, scan and inject its the first annonymous inner class.
 */
public @interface Injectas {
	
	// Empty by default, meaning no outer classes are named.
	Class[] outer() default {}; // for methods
	// Empty by default, meaning no inner classes are named.
	Class[] inner() default {}; // for types and (methods)
}
