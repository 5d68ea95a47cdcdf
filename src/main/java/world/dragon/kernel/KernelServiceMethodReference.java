/*
 * Attribute bag describing one service method: owner URN, name, description, return type and its
 * description, the method instance, and a list of KernelServiceArgumentReference entries under
 * KEY_ARGS.
 */
package world.dragon.kernel;

import java.util.ArrayList;

import world.dragon.util.AttrBaseModel;

public final class KernelServiceMethodReference extends AttrBaseModel
{
    private static final long serialVersionUID = 3245532485607539881L;
    public KernelServiceMethodReference() {}
    public KernelServiceMethodReference(KernelServiceMethodReference referenceObj){
        super(referenceObj, false);
    }

    public final static String KEY_SERVICE_URN = "KEY_SERVICE_URN";
    public final static String KEY_METHOD_NAME = "KEY_METHOD_NAME";
    public final static String KEY_METHOD_DESCRIPTION = "KEY_METHOD_DESCRIPTION";
    public final static String KEY_RETURN_TYPE = "KEY_RETURN_TYPE";
    public final static String KEY_RETURN_DESC = "KEY_RETURN_DESC";
    public final static String KEY_METHOD_INSTANCE = "KEY_METHOD_INSTANCE";
    public final static String KEY_ARGS = "KEY_ARGS";
    
    @Override
    public Object getDefaultAttribute(String key)
    {
        // For KEY_ARGS the default is an empty ArrayList, a new one on each call; other keys use
        // the base default.
        if(KernelServiceMethodReference.KEY_ARGS.equals(key)){
            return new ArrayList<KernelServiceArgumentReference>();
        }
        return super.getDefaultAttribute(key);
    }
}
