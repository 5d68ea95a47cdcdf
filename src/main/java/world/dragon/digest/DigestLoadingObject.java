/*
 * Base for objects filled in by digest loading, holding a required name plus an optional id and
 * description. The id and the description each fall back to the name the first time they are read
 * while still null.
 */
package world.dragon.digest;

import world.dragon.annotation.MemberField;
import world.dragon.lang.Identity;

/**
 * Xmlファイルなどによるダイジェスト時のロードオブジェクトのベース
 * Nameは必須
 */
public abstract class DigestLoadingObject implements Identity {

    private static final String DEFAULT_NAME = "no-name";
    
    /**
     * {@inheritDoc}
     */
    public final String getId() {
        // The fallback is stored in the field, so a name changed after the first read no longer
        // affects the id.
        if (id == null) {
            id = name;
        }
        return id;
    }

    /**
     * この設定の名前を返す
     * @return この設定の名前
     */
    public String getName() {
        return name;
    }
    
    /**
     * この設定の説明を返す
     * @return descript.
     */
    public String getDesc() {
        if(desc == null) {
            desc = name;
        }
        return desc;
    }

    /** この設定の名前 */
    @MemberField(nullable=false)
    private String name = DEFAULT_NAME;
    
    /** この設定のID */
    @MemberField
    private String id = null;

    /** desc 説明 */
    @MemberField
    private String desc = null;
}
