/*
 * Acts on a service through its reference: refresh the reference, start the service, or call a
 * named method with arguments.
 */
package world.dragon.kernel;

public interface KernelServiceReferenceNegotiator 
{
    public void updateKernelServiceReference(KernelServiceReference ref);
    public void startKernelService(KernelServiceReference ref);
    public Object invokeKernelServiceMethod(KernelServiceReference ref, String attrName, Object[] params);
}
