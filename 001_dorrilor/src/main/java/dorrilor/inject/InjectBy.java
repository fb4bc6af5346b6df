/*
 * Marks a type, constructor or method with one class; CLASS retention keeps it in the class file
 * but out of runtime reflection.
 */
package dorrilor.inject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented @Retention(RetentionPolicy.CLASS) @Target({ElementType.TYPE, ElementType.CONSTRUCTOR, ElementType.METHOD})
public @interface InjectBy {
	
	Class value();
}
