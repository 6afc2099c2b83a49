package quararix.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the properties of a class that are written when an object of it is sent to the client as
 * JSON.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JSONFields {
	/**
	 * These are the property names to write. RUNTIME retention keeps them readable by reflection.
	 */
	String[] fields();
}
