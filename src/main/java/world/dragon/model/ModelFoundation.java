package world.dragon.model;

import world.dragon.lang.Destroyable;
import world.dragon.lang.HasIdentity;

/**
 * ダイジェスト可能な形式で，モデルを対応づけるための基礎IFを提供
 * <p>
 * このIFの主な機能は，モデルに対する識別子と，モデル読み込み時の依存関係を管理する機能を提供。
 * </p>
 */
public interface ModelFoundation extends Destroyable, HasIdentity {

	/**
	 * 指定されたオプション領域を設定
	 *
	 * @param key
	 *            設定するオプションに割り振られたキー
	 * @param object
	 *            キーに対応づけられたオプションオブジェクト
	 */
	public void setExtraInfo(String key, Object object);

	/**
	 * 指定されたキーに対応づけられたオプションを取得
	 *
	 * @param key
	 *            オプションに割り振られたキー
	 * @return 見つかったオプションオブジェクト
	 */
	public Object getExtraInfo(String key);

	/**
	 * モデルの説明文を設定
	 *
	 * @param description
	 *            設定する説明文
	 */
	public void setDescription(String description);

	/**
	 * モデルの説明文を取得<br>
	 * 説明文が設定されていない場合は実装により代替の文字列を返す<br>
	 * そのため，テストなどでは本メソッドの実装に注意すること
	 *
	 * @return 説明文
	 */
	public String getDescription();
}
