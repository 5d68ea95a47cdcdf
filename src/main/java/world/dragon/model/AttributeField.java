package world.dragon.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 모델구성정보 필드
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AttributeField {
	/**
	 * 어트리뷰트 타입을 리턴
	 * 
	 * @return 어트리뷰트 타입
	 */
	byte type() default AttributeFieldType.STRING;

	/**
	 * 하부컴포넌트 모델의 인터페이스 클래스를 리턴
     * 
     * @return 하부 컴포넌트 모델의 클래스
	 */
	Class component() default String.class;

	/**
	 * 속성정보를 직렬화 할지 결정정보를 리턴
	 * 
	 * @return 속성정보를 직렬화할지 결정 
	 */
	boolean serialize() default true;

	/**
	 * 속성정보를 모델 계층간 공유할지 결정
	 *  
	 * @return 계층간 공유 
	 */
	boolean shared() default true;
    
    /**
     * 속성설명정보가 있는지의 유무 
     */
    boolean descript() default false;

    /**
     * 속성 설명 정보 키
     */
    String desc() default "";
}
