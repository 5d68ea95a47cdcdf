/*
 * A named operation that runs on an executable model with one parameter and returns a result.
 */
package world.dragon.model;

public interface Executor<PROCESS extends ExecutableModel> {

    public String getName();

    public Object invoke(PROCESS process, Object param) throws Throwable;
}
