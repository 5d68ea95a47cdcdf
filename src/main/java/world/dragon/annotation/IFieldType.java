package world.dragon.annotation;

/**
 * field type resource.
 * 
 *
 */
public interface IFieldType {
	
	/**
	 * array.
	 */
	static final short ARRAY=0;
	
	/**
	 * key-value map
	 */
	static final short HASH=1;
	
	/**
	 * object(non-array but map). 
	 */
	static final short OBJECT=3;
	
	/**
	 * cdata.
	 */
	static final short CDATA=5;
	
	/**
	 * dependent field type.
	 */
	static final short DEPENDS=6;
	
	/**
	 * attibute.
	 */
	static final short ATTRIBUTE=7;
	
}
