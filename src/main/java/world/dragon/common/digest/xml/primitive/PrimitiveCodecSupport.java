package world.dragon.common.digest.xml.primitive;

import org.w3c.dom.Element;

import world.dragon.common.digest.xml.XMLDigestFailException;

/**
 * プリミティブ型の変換オーダを指定するクラス。
 */
public abstract class PrimitiveCodecSupport{
	
	/**
	 * プリミティブ型サポートの対象がクラスの場合のタイプ。
	 */
	public static final int PRIMITIVE_TYPE_BY_CLASS = 1;
	
	/**
	 * プリミティブ型サポートの対象がインターフェースの場合のタイプ。<br />
	 * クラス指定値が無く、
	 * インタフェースの指定がある場合のみ設定される。
	 */
	public static final int PRIMITIVE_TYPE_BY_INTERFACE = 2;
	
	/**
	 * プリミティブ型サポートの対象が出力値の場合のタイプ。
	 */
	public static final int PRIMITIVE_TYPE_BY_INSTANCE = 3;
	
	/** タイプ値。 */
	public static final String TYPE_INDEX = "type";
	
	/** 値情報格納先。 */
	public static final String VALUE_INDEX = "value";
	
	private final Class[] typeArray;
	private final String[] typeAliase;
	private final String typeValue;
	
	/**
	 * コンストラクタ。
	 * @param typeValue 型指定値。
	 * @param typeArray 型配列。
	 */
	protected PrimitiveCodecSupport( final String typeValue, final Class[] typeArray ){
		// With no aliases given, registration adds only the main type name.
		this( typeValue, null, typeArray );
	}
	
	/**
	 * コンストラクタ。
	 * @param typeValue 型指定値。
	 * @param aliase 代替値
	 * @param typeArray 型配列。
	 */
	protected PrimitiveCodecSupport( final String typeValue, final String[] aliase,
	 final Class[] typeArray ){
		// Both arrays are kept as passed and returned as is by the getters.
		this.typeValue = typeValue;
		this.typeAliase = aliase;
		this.typeArray = typeArray;
	}
	
	/**
	 * 型値を取得する。
	 * @return 型値。
	 */
	public final String getTypeValue(){
		return typeValue;
	}
	
	/**
	 * 型配列を取得する。
	 * @return 型配列。
	 */
	public final Class[] getTypeArray(){
		return typeArray;
	}
	
	/**
	 * 代替え型名の配列を返す。
	 * @return 代替え型名配列。
	 */
	public final String[] getTypeAliase(){
		return typeAliase;
	}
	
	/**
	 * 要素に型属性を設定し、インスタンスを出力する。
	 * 
	 * @param element 出力先要素。
	 * @param inst 対象となるインスタンス。
	 * @throws XMLDigestFailException XML処理例外。
	 */
	public final void encode( final Element element, final Object inst )
	 throws XMLDigestFailException{
		// The type attribute is set before the subclass output because reading selects the codec
		// from this attribute.
		element.setAttribute( TYPE_INDEX, typeValue );
		append( element, inst );
	}
	
	/**
	 * 要素からインスタンスを復元する。
	 * 
	 * @param element 対象要素。
	 * @return 復元したインスタンス。
	 * @throws XMLDigestFailException XML処理例外。
	 */
	public abstract Object decode( final Element element )
	 throws XMLDigestFailException;
	
	/**
	 * プリミティブ型のサポート対象クラスを取得する。
	 * 
	 * @return Static型定数。
	 */
	protected abstract int getType();
	
	/**
	 * 文字出力を行う。<br />
	 * サブクラスが実際に出力を行う。<br/>
	 * メソッド呼び出し前と後で構造的なズレが発生しないこと。
	 * また独立性・排他性・障害調査容易性の問題により、
	 * メソッド外部への状態値を持たないようにすること。
	 * 
	 * @param parent 親要素。
	 * @param target 対象要素。
	 * @throws XMLDigestFailException 異常時に発出。
	 */
	protected abstract void append( final Element parent, final Object target )
	 throws XMLDigestFailException;
}
