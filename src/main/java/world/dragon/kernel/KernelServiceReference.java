/*
 * Serializable snapshot of a service as attributes, forming a tree. Child snapshots live in a list
 * under KEY_CHILD_SERVICE, and each child points back through a transient parent field. Because
 * that field is not serialized, syncSerializeInfo re-points the children's parent links to this
 * object, and merge calls it after copying another snapshot's attributes in. Defaults give empty
 * lists for method, attribute and child references and a blank note.
 */
package world.dragon.kernel;

import java.util.ArrayList;
import java.util.List;

import world.dragon.lang.Constant;
import world.dragon.util.AttrBaseModel;

public final class KernelServiceReference extends AttrBaseModel
{
    private static final long serialVersionUID = 132586955863073762L;
    public final static String KEY_SERVICE_URN = "KEY_SERVICE_URN";
    public final static String KEY_SERVICE_NAME = "KEY_SERVICE_NAME";
    public final static String KEY_SERVICE_DESC = "KEY_SERVICE_DESC";  
    public final static String KEY_SERVICE_KEYWORD = "KEY_SERVICE_KEYWORD";
    public final static String KEY_SERVICE_NOTE = "KEY_SERVICE_NOTE";
    public final static String KEY_SERVICE_CLASS_NAME = "KEY_SERVICE_CLASS_NAME";
    public final static String KEY_SERVICE_INSTANCE = "KEY_SERVICE_INSTANCE";
    public final static String KEY_SERVICE_AUTOSTART = "KEY_SERVICE_AUTOSTART";

    public final static String KEY_SERVICE_STATUS = "KEY_SERVICE_STATUS";
    public final static String KEY_SERVICE_STATUS_NAME = "KEY_SERVICE_STATUS_NAME";
    
    public final static String KEY_SERVICE_ROOT = "KEY_SERVICE_ROOT";

    public final static String KEY_METHOD_REFS = "KEY_METHOD_REFS";
    public final static String KEY_ATTRIBUTE_REFS = "KEY_ATTRIBUTE_REFS";

    public final static String KEY_CHILD_SERVICE = "KEY_CHILD_SERVICE";
    /**
     * Null after deserialization until syncSerializeInfo runs on the parent; a null parent marks a
     * tree root for the broker.
     */
    private transient KernelServiceReference parent = null;
    public KernelServiceReference getParent() {
        return parent;
    }
    private void setParent(KernelServiceReference parent) {
        this.parent = parent;
    }
    
    @Override
    public Object getDefaultAttribute(String key)
    {
        if(KernelServiceReference.KEY_METHOD_REFS.equals(key)){
            return new ArrayList<KernelServiceMethodReference>();
        }
        if(KernelServiceReference.KEY_ATTRIBUTE_REFS.equals(key)){
            return new ArrayList<KernelServiceAttributeReference>();
        }
        if(KernelServiceReference.KEY_CHILD_SERVICE.equals(key)){
            return new ArrayList<KernelServiceReference>();
        }
        if(KernelServiceReference.KEY_SERVICE_NOTE.equals(key)){
              return Constant.BLANK_STRING;
        }        
        return super.getDefaultAttribute(key);
    }
    
    @Override
    protected void syncSerializeInfo() {
        // Only the direct children are re-linked by this call.
        List<KernelServiceReference> child = getTypedAttribute(KernelServiceReference.KEY_CHILD_SERVICE, List.class);
        for(KernelServiceReference ref : child) {
            ref.setParent(this);
        }
    }
    
    @SuppressWarnings("unchecked")
    public final void addChildService(KernelServiceReference child) {
        // The back-link is set before the child joins the list, so the child knows its parent once
        // it is reachable from here.
        child.setParent(this);
        getTypedAttribute(KernelServiceReference.KEY_CHILD_SERVICE, List.class).add(child);
    }
    
    public final void merge(KernelServiceReference other) {
        loadFromOther(other);
        syncSerializeInfo();
    }
    
}
