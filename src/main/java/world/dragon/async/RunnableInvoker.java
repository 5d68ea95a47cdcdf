/*
 * Lets the invoker framework run plain Runnable jobs, describing each by toString and running it
 * directly.
 */
package world.dragon.async;

/**
 <p>default java Runnable invoker</p>
 */
public final class RunnableInvoker extends ExecutorPoolInvoker<Runnable>
{
	RunnableInvoker()
	{
		super(Runnable.class);
	}

	
	@Override
	protected String getDescription(Runnable job) 
	{
		return job.toString();
	}

	@Override
	public final void invoke(Runnable instance)
	{
		instance.run();
	}
}
