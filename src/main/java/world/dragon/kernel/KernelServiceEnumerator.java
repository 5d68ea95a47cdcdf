/*
 * Callback handed to KernelService.enumerate; subclasses act on a service passed in.
 */
package world.dragon.kernel;

public abstract class KernelServiceEnumerator {

    public abstract void enumerate(KernelService service);
}
