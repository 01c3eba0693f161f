/*
 * Builds task runners for ActiveMQ tasks, choosing once from a system property between pooled
 * runners and a DedicatedTaskRunner given the task's name, the priority and the daemon flag. The
 * constructor reads every tunable from system properties and, unless dedicated runners are on,
 * creates the executor right away, so createTaskRunner reuses that single executor for all pooled
 * runners. A nested ThreadFactory names, prioritizes and daemonizes the pool's threads, drawing a
 * pool number from a counter shared by all factories.
 */
package org.apache.activemq.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A {@link TaskRunnerFactory} implementation that uses
 * a {@link ThreadPoolExecutor}, dynamically increasing the
 * thread pool size as needed.
 */
public class SingleThreadPoolTaskRunnerFactory extends TaskRunnerFactory
{
	private ExecutorService executor;
	private int maxIterationsPerRun;

	private String name;
	private int priority;
	private boolean daemon;

	private boolean useDedicatedTaskRunner;

	private int corePoolSize;
	private int maximumPoolSize;

	private long keepAliveTime;
	private boolean allowCoreThreadTimeOut;

	private static long poolSeqNumber;

	public SingleThreadPoolTaskRunnerFactory() 
	{
		// The default priority is Thread.NORM_PRIORITY+2, which is 7.
		this("ActiveMQ Session Task", Thread.NORM_PRIORITY+2);
	}

	public SingleThreadPoolTaskRunnerFactory(final String name, final int priority)
	{
		this.name = name;
		this.priority = priority;

		// Defaults when the properties are absent: daemon true, 1000 iterations per run, pooled
		// runners, core size 1, maximum 1000, keep-alive 1800 seconds, and core threads never time
		// out. Boolean.getBoolean reads false for a missing property.
		daemon = Boolean.valueOf(System.getProperty("org.apache.activemq.taskRunnerFactory.daemon", "true"));
		maxIterationsPerRun = Integer.getInteger("org.apache.activemq.taskRunnerFactory.maxIterationsPerRun", 1000);
		useDedicatedTaskRunner = Boolean.getBoolean("org.apache.activemq.taskRunnerFactory.useDedicatedTaskRunner");
		corePoolSize = Integer.getInteger("org.apache.activemq.taskRunnerFactory.corePoolSize", 1);
		maximumPoolSize = Integer.getInteger("org.apache.activemq.taskRunnerFactory.maximumPoolSize", 1000);
		keepAliveTime = Long.getLong("org.apache.activemq.taskRunnerFactory.keepAliveTimeSecs", TimeUnit.MINUTES.toSeconds(30));
		allowCoreThreadTimeOut = Boolean.getBoolean("org.apache.activemq.taskRunnerFactory.allowCoreThreadTimeOut");

		if (!useDedicatedTaskRunner)
		{
            // With dedicated runners the executor stays null, and createTaskRunner never hands it
            // out in that mode.
            executor = createSingleThreadPoolExecutor();
		}
	}

	public void shutdown() 
	{
	}

	public TaskRunner createTaskRunner(final Task task, final String name)
	{
		if (!useDedicatedTaskRunner)
		    return new PooledTaskRunner(executor, task, maxIterationsPerRun);
		else
		    return new DedicatedTaskRunner(task, name, priority, daemon);
	}

    @Override
    protected ExecutorService createDefaultExecutor() {
        return null;
    }

    private ExecutorService createSingleThreadPoolExecutor()
    {
        // SynchronousQueue holds no tasks, so each submission with no idle thread starts a new
        // one, up to maximumPoolSize. Past that, the default rejection policy throws
        // RejectedExecutionException.
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime, TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                new SingleThreadPoolTaskRunnerThreadFactory(name, daemon, priority));

        // When true, even the core thread exits after keepAliveTime seconds idle, letting the pool
        // shrink to zero threads.
        executor.allowCoreThreadTimeOut(allowCoreThreadTimeOut);

        return executor;
    }

    private static class SingleThreadPoolTaskRunnerThreadFactory implements ThreadFactory
    {
        private String name;
        private boolean daemon;
        private int priority;
        private long threadSeqNumber;

        private SingleThreadPoolTaskRunnerThreadFactory(String name, boolean daemon, int priority)
        {
            // For example, the name "ActiveMQ Session Task" in the first pool gives threads
            // "ActiveMQ Session Task-pool-1-thread-1", then "-thread-2", and so on.
            this.name = name + "-pool-" + nextPoolID() + "-thread-";
            this.daemon = daemon;
            this.priority = priority;
        }

        public Thread newThread(Runnable runnable)
        {
            final Thread thread = new Thread(runnable, name + nextThreadID());

            thread.setDaemon(daemon);
            thread.setPriority(priority);

            return thread;
        }

        /**
         * Synchronized because newThread may be called from several submitting threads at once.
         * This counter is per thread factory, while nextPoolID's counter is static.
         */
        private synchronized long nextThreadID()
        {
            return ++threadSeqNumber;
        }
    }

    /**
     * Static and synchronized, so pools built by any factory in the JVM get distinct, increasing
     * numbers starting at 1.
     */
    private static synchronized long nextPoolID()
    {
        return ++poolSeqNumber;
    }
}
