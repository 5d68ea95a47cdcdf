/*
 * Marks a model interface field whose static value is the attribute key. AttributeEntry reads type
 * to choose which values isUpdatableValue accepts. It reads serialize to require a
 * StreamSerializer-capable value, and desc for the entry's description. component, shared and
 * descript are not read by AttributeEntry.
 */
package world.dragon.util.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * プロキシインターフェース対して、属性値を定義するアノテーションです。
 * 
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( {ElementType.FIELD} )
public @interface ProxyAttribute {
	/**
	 * 属性の型を指定します。参照してください。：ProxyAttributeType
	 * TYPE_STRINGが標準の型です。
	 */
	public byte type() default ProxyAttributeType.TYPE_STRING;

	public Class component() default String.class;
	
	/**
	 * シリアライズ可能であることを示します。trueが標準の設定です。<br>
	 * falseにするとシリアライズしても値は結果には反映されません。
	 */
	public boolean serialize() default true;
	
	/**
	 * クライアントサイドに値を共有します。<br>
	 */
	public boolean shared() default true;
	
	/**
	 * true：
	 * 親要素の属性として子の各属性後とにタグが作成されます。
	 * false：
	 * 子要素をもつ場合、自分自身のタグが作成されます。
	 */
	public boolean descript() default false;
	
	/**
	 * 属性の説明です。空の場合は属性名、値、フィールドから自動的に作成されます。
	 */
	public String desc() default "";
}
