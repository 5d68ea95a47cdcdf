/*
 * Runtime field annotation describing a member: field type (DEPENDS by default), value and key
 * classes, element name, nullability, a comment, and flags for skipping on copy and for
 * singletone.
 */
package world.dragon.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * MemberField.
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MemberField {

	short type() default IFieldType.DEPENDS;

	Class<?> clazz() default Void.class;

	Class<?> keyClazz() default String.class;
	
	String elementName() default "";

	boolean nullable() default true;

	String comment() default "";

	boolean skipOnCopy() default false;
	
	boolean singletone() default false;
}
