/*
 * Runtime field annotation whose defaults describe a non-singletone, OBJECT-typed field, with
 * clazz Void and keyClazz String.
 */
package world.dragon.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@link MemberField}.
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CloneCopyField {
	
	boolean singletone() default false;
	
	short type() default IFieldType.OBJECT;

	Class<?> clazz() default Void.class;	

	Class<?> keyClazz() default String.class;
}
