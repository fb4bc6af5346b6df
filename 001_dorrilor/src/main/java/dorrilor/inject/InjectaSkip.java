package dorrilor.inject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented @Retention(RetentionPolicy.RUNTIME) @Target({ElementType.TYPE, ElementType.METHOD})
/**
 * As an annotation for type: it will make not to inject the class, but it can be as class argument.
 * As an annotation for method: it will skip scanning and injecting the method.
 */
public @interface InjectaSkip {
	// Marked skip itself, so using it as a class argument never causes it to be injected.
	@InjectaSkip
	public static final class Default {} // for Class clazz = InjectaSkip.Default.class
}
