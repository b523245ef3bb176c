package uk.dorrorio.document.generation.for_.mendix.org.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sets the JSON property name to use for the annotated getter method.
 * <br>
 * For example:
 * <br><blockquote><pre>public class MyBean {
 *     private String bar = "default";
 *
 *     @JSONPropertyName("foo")
 *     public String getBar()
 *     {
 *         return bar;
 *     }
 * }</pre></blockquote>
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface JSONPropertyName {
	/**
	 * The value to be used as the JSON property descriptor.
	 * 
	 * @return The value to be used as the JSON property descriptor.
	 */
	String value();
}
