/*
 * A runtime-visible method annotation with two settings, a visibility and a procedure kind. A use
 * that gives neither gets NOTPRIVATE and NORMAL.
 */
package dorrilor.inject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.ProcKind;
import java.lang.reflect.Visible;

@Documented @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
/**
 * Put on methods to make them be more visible.
 */
public @interface Injecta {
	
	Visible visible() default Visible.NOTPRIVATE;
	ProcKind kind() default ProcKind.NORMAL;
}
