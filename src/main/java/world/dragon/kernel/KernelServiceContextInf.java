/*
 * Gives a service tree's shared lock object and its system utility service.
 */
package world.dragon.kernel;

public interface KernelServiceContextInf {
    public Object getContextLockObject();
    public KernelService getSystemUtilityService();
}
