/*
 * Static helpers for walking and labelling KernelServiceReference trees. getElements picks the top
 * entries, getChildren and getParent move down and up the tree, and getText builds a one-line
 * label for each reference type. Temporary lists and buffers are borrowed from ResourceContext and
 * handed back in finally blocks. The class also keeps one static KernelServiceReferenceNegotiator
 * behind a plain getter and setter.
 */
package world.dragon.kernel;

import java.util.List;

import world.dragon.lang.ResourceContext;
import world.dragon.util.TypeConvertUtil;

public final class KernelServiceReferenceBroker 
{
    /**
     * Static, so one negotiator is shared by all callers; null until setNegotiator is called.
     */
    private static KernelServiceReferenceNegotiator negotiator = null;
       public static KernelServiceReferenceNegotiator getNegotiator()
       {
           return negotiator;
       }
    
       public static void setNegotiator(KernelServiceReferenceNegotiator negotiator)
       {
           KernelServiceReferenceBroker.negotiator = negotiator;
       }
   
    public final static Object[] getElements(Object inputElement)
    {
        KernelServiceReference ref = TypeConvertUtil.convert(inputElement, KernelServiceReference.class, false);
        // If convert gives null, the method returns null.
        if(ref == null) return null;
        // A reference with no parent is the root and is returned as the single element itself; any
        // other reference returns its children instead, so a node with three child services gives
        // those three.
        return ref.getParent() == null
                ? new Object[]{inputElement}
                : ref.getTypedAttribute(KernelServiceReference.KEY_CHILD_SERVICE, List.class).toArray();
    }

    public final static Object[] getChildren(Object inputElement)
    {    
        if(inputElement instanceof KernelServiceReference)
        {
            List<Object> list = null;
            try
            {
                // toArray copies the pooled list into a fresh array before finally returns the
                // list to the pool, so the caller never holds the pooled list.
                list = ResourceContext.getList();
                List<Object> childService = ((KernelServiceReference)inputElement).getTypedAttribute(KernelServiceReference.KEY_CHILD_SERVICE, List.class);
                list.addAll(childService);
                return list.toArray();
            }
            finally
            {
                ResourceContext.recycleList(list);
            }
        }
        // Method references expose their argument list as children; any other input, attribute and
        // argument references included, gets null.
        if(inputElement instanceof KernelServiceMethodReference)
        {
            List<Object> list = null;
            try
            {
                list = ResourceContext.getList();
                List<Object> args = ((KernelServiceMethodReference)inputElement).getTypedAttribute(KernelServiceMethodReference.KEY_ARGS, List.class);
                list.addAll(args);
                return list.toArray();
            }
            finally
            {
                ResourceContext.recycleList(list);
            }
        }
        
        return null;
    }
    
    public final static Object getParent(Object element)
    {
        // Only service references keep a parent link; everything else gives null.
        if(element instanceof KernelServiceReference)
        {
            return ((KernelServiceReference)element).getParent();
        }
        return null;
    }
    
    public static String getText(Object element)
    {
        if(element instanceof KernelServiceReference)
        {
            KernelServiceReference ref = (KernelServiceReference)element;
            StringBuffer buffer = null; 
            try
            {
                buffer = ResourceContext.getAppendable();
    
                // The label is kind:name:status(start mode)(description); a root service db with
                // status name RUNNING, autostart true and description main gives
                // RootService:db:RUNNING(AUTO)(main).
                buffer.append(Boolean.TRUE.equals(ref.getTypedAttribute(KernelServiceReference.KEY_SERVICE_ROOT, Boolean.class)) ? "RootService:" : "Service:");
                buffer.append(ref.getStringAttribute(KernelServiceReference.KEY_SERVICE_NAME));
                buffer.append(':');
                buffer.append(ref.getStringAttribute(KernelServiceReference.KEY_SERVICE_STATUS_NAME));
                buffer.append('(');
                // Boolean.TRUE.equals treats a missing or null flag as false, giving MANUAL; the
                // root flag above works the same way.
                buffer.append(Boolean.TRUE.equals(ref.getTypedAttribute(KernelServiceReference.KEY_SERVICE_AUTOSTART, Boolean.class)) ? "AUTO" : "MANUAL");
                buffer.append(')');

                buffer.append('(');
                buffer.append(ref.getStringAttribute(KernelServiceReference.KEY_SERVICE_DESC));
                buffer.append(')');
                return buffer.toString();    
            }
            finally
            {
                // The buffer returns to the pool after toString has copied its text, and also when
                // appending throws.
                ResourceContext.recycleAppendable(buffer);
            }
        }
        if(element instanceof KernelServiceMethodReference)
        {
            StringBuffer buffer = null; 
            try
            {
                buffer = ResourceContext.getAppendable();
                // Method, attribute and argument references are labelled with a prefix and their
                // name only.
                buffer.append("Method:");
                buffer.append(((KernelServiceMethodReference)element).getStringAttribute(KernelServiceMethodReference.KEY_METHOD_NAME));
                return buffer.toString();
            }
            finally
            {
                ResourceContext.recycleAppendable(buffer);
            }
        }
        if(element instanceof KernelServiceAttributeReference)
        {
            StringBuffer buffer = null; 
            try
            {
                buffer = ResourceContext.getAppendable();
                buffer.append("ATTR:");
                buffer.append(((KernelServiceAttributeReference)element).getStringAttribute(KernelServiceAttributeReference.KEY_NAME));
                return buffer.toString();
            }
            finally
            {
                ResourceContext.recycleAppendable(buffer);
            }
        }
        if(element instanceof KernelServiceArgumentReference)
        {
            StringBuffer buffer = null; 
            try
            {
                buffer = ResourceContext.getAppendable();
                buffer.append("ARGS:");
                buffer.append(((KernelServiceArgumentReference)element).getStringAttribute(KernelServiceArgumentReference.KEY_NAME));
                return buffer.toString();
            }
            finally
            {
                ResourceContext.recycleAppendable(buffer);
            }
        }
        
        // Other element types get no label.
        return null;
    }
}
