/*
 * Helpers for duplicating objects. One method runs the methods of an instance that carry
 * CheckConstraintMethod, through DigestUtil. The other builds a fresh instance of the same runtime
 * class and has DigestUtil copy its member fields into it.
 */
package world.dragon.digest;

import world.dragon.annotation.CheckConstraintMethod;
import world.dragon.common.digest.DigestUtil;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;

/**
 * クローン用ツール
 */
public class CloneTool {
    
    /**
     * 指定インスタンスの、{@link CheckConstraintMethod} が付与されたメソッドを実行する
     * @param initObject 対象インスタンス
     */
    public static final void executeConstraintMethods(Object initObject) {
        DigestUtil.executeAnnotateMethods(initObject, CheckConstraintMethod.class);
    }

    @SuppressWarnings("unchecked")
    public static final <T> T getCloneDigestObject(T obj) {
        try {
            // newInstance needs an accessible no-argument constructor. Any failure is passed to
            // ExceptionGW with the object's text, and null is returned if that call comes back.
            Object target = obj.getClass().newInstance();
            DigestUtil.copyMemberField(obj, target);
            return (T) target;
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("clone.digest.object.error", obj.toString()),
                    thw);
            return null;
        }
    }
    
}
