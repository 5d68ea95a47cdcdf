/*
 * Holds a business ID and a delegator node that serves as the top of a parameter tree. The
 * delegator is supplied through getDefaultAttribute and linked back to this root, so
 * ParamConstants.getParameterRoot can reach the root from any node below it.
 */
package world.dragon.service.bpel.param;

import world.dragon.lang.Constant;
import world.dragon.util.AttrBaseModel;

/**
 * パラメータへのアクセスを実現するクラス
 */
public final class ParameterRoot extends AttrBaseModel{

    private static final long serialVersionUID = -8057560862683462056L;
    
    public static final String DELEGATOR = "DELEGATOR";

    public static final String BUSINESS_ID = "BUSINESS_ID";

    public ParameterRoot(){
        this(Constant.BLANK_STRING);
    }

    /**
     * @param id
     *         パラメータルートのキーとなる ID
     */
    public ParameterRoot(String id){
        this(id, false);
    }

    /**
     * @param id
     *            パラメータルートのキーとなる ID
     * @param setParent
     *            未使用
     */
    public ParameterRoot(String id, boolean setParent){
        // The setParent argument is ignored; only the ID is stored.
        super();
        setAttribute(BUSINESS_ID, id);
    }

    /**
     * Builds a STRUCT-typed node with KIND_SKIP, no parent and a back-link to this root. That
     * back-link is what ParamConstants.getParameterRoot stops at.
     */
    private final CommonParameterNode createEmptyDelegator(){
        String businessId = getStringAttribute(BUSINESS_ID);
        CommonParameterNode delegator = new CommonParameterNode((CommonParameterNode)null,businessId,"ROOT");
        delegator.setParamType(ParamConstants.TYPE_STRUCT);
        delegator.setParamTypeName(ParamConstants.DATA_TYPE_STRUCT);
        delegator.setParamKind(ParamConstants.KIND_SKIP);
        delegator.setParameterRoot(this);

        return delegator;
    }

    @Override
    public final Object getDefaultAttribute(String key){
        if(DELEGATOR.equals(key)){
            return createEmptyDelegator();
        }else{
            return super.getDefaultAttribute(key);
        }
    }

    /**
     * Marks the delegator's ID as "New" and removes its children; the delegator object itself is
     * kept.
     */
    public final void clear(){
        CommonParameterNode delegator = getTypedAttribute(DELEGATOR, CommonParameterNode.class);
        delegator.setStringAttr("ID", "New");
        delegator.clearChild();
    }

    /**
     * A null argument is ignored. Otherwise CommonParameterNode.merge combines this delegator's
     * children with the other root's delegator.
     */
    public final void merge(ParameterRoot newParam){
        if(newParam == null){
            return;
        }

        CommonParameterNode delegator = getTypedAttribute(DELEGATOR, CommonParameterNode.class);

        CommonParameterNode.merge(delegator.getChildren(), newParam.getDelegator());
    }

    /**
     * パラメータルートのキーとなる ID を取得する
     * 
     * @return ID の取得
     */
    public final String getBusinessId(){
        return getStringAttribute(BUSINESS_ID);
    }

    /**
     * デリゲートノードを返す
     * 
     * @return デリゲートノード
     */
    public final CommonParameterNode getDelegator(){
        return getTypedAttribute(DELEGATOR, CommonParameterNode.class);
    }

    @Override
    protected void syncSerializeInfo() {
        super.syncSerializeInfo();

        CommonParameterNode delegator = getDelegator();

        // Sets the delegator's back-link to this root again after the superclass sync.
        delegator.setParameterRoot(this);
    }
}
