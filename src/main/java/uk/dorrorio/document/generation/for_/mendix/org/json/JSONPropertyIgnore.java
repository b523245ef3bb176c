package uk.dorrorio.document.generation.for_.mendix.org.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@code JSONPropertyIgnore} indicates that this property should be ignored from JSON serialization / deserialization.
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface JSONPropertyIgnore {
}
