/*
 * Attribute bag describing one attribute of a service: owner URN, field name and type, display
 * name, description, read-only flag, the field instance and its current value.
 */
package world.dragon.kernel;

import world.dragon.util.AttrBaseModel;

public final class KernelServiceAttributeReference extends AttrBaseModel
{
    private static final long serialVersionUID = -1308647055912387706L;
    public final static String KEY_SERVICE_URN = "KEY_SERVICE_URN";
    public final static String KEY_FIELD_NAME = "KEY_FIELD_NAME";
    public final static String KEY_FIELD_TYPE = "KEY_FIELD_TYPE";
    public final static String KEY_NAME = "KEY_NAME";
    public final static String KEY_DESC = "KEY_DESC";
    public final static String KEY_READ_ONLY = "KEY_READ_ONLY";    
    public final static String KEY_FIELD_INSTANCE = "KEY_FIELD_INSTANCE";
    public final static String KEY_FIELD_CURRENT_VALUE = "KEY_FIELD_CURRENT_VALUE";
    
    public KernelServiceAttributeReference(){
        
    }
    /**
     * Copy constructor; the copying is done by the base model.
     */
    public KernelServiceAttributeReference(KernelServiceAttributeReference referenceObj){
        super(referenceObj);
    }
    
    /**
     * Keeps KEY_FIELD_INSTANCE out of serialization and leaves every other key to the base rule.
     */
    @Override
    protected boolean isSerializeAttribute(String key) {
        if(KernelServiceAttributeReference.KEY_FIELD_INSTANCE.equals(key)){
            return false;
        }
        return super.isSerializeAttribute(key);
    }
    
}
