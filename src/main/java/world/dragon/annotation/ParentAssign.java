/*
 * Runtime field annotation with one field type element, which defaults to IFieldType.OBJECT.
 */
package world.dragon.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * ParentAssign.
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ParentAssign {	
	short type() default IFieldType.OBJECT;	
}
