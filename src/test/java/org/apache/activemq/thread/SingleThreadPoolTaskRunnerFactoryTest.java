/*
 * Tests a session task runner factory whose behaviour is set by system properties under one shared
 * prefix. The first test runs two connections of one connection factory in turn and checks that
 * both deliveries ran on named pool threads that are daemon threads with priority 7. The other
 * tests check that dedicated mode gives each task its own thread, and that a maximum pool size of
 * one rejects a second task while the only thread is busy. Each test sets its properties before
 * building a factory, and the cleanup clears them afterwards.
 */
package org.apache.activemq.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import jakarta.jms.Connection;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class SingleThreadPoolTaskRunnerFactoryTest
{
	private static final String PREFIX = "org.apache.activemq.taskRunnerFactory.";

	@AfterEach
	public void clearProperties()
	{
		// These are JVM-wide system properties, so they are cleared after every test; otherwise a
		// setting such as maximumPoolSize 1 would carry over into later tests.
		for (final String setting : new String[] { "useDedicatedTaskRunner", "maximumPoolSize", "daemon" })
		{
			System.clearProperty(PREFIX + setting);
		}
	}

	@Test
	public void connectionsOfOneFactoryDeliverOnThePoolAfterAnotherCloses() throws Exception
	{
		final ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory("vm://shared?broker.persistent=false&broker.useJmx=false");
		connectionFactory.setSessionTaskRunner(new SingleThreadPoolTaskRunnerFactory());
		final Connection first = connectionFactory.createConnection();
		final Connection second = connectionFactory.createConnection();
		// The first connection is closed before the second receives, so the second delivery runs
		// on the pool only after the first connection has closed.
		final List<Thread> threads = new ArrayList<>(SingleThreadPoolTaskRunnerFactoryExample.receive(first, "first", List.of("one")));
		first.close();
		threads.addAll(SingleThreadPoolTaskRunnerFactoryExample.receive(second, "second", List.of("two")));
		second.close();

		// One message is received on each connection, so the list holds one thread from each.
		assertEquals(2, threads.size());
		for (final Thread thread : threads)
		{
			assertTrue(thread.getName().matches("ActiveMQ Session Task-pool-\\d+-thread-\\d+"), thread.getName());
			assertTrue(thread.isDaemon());
			assertEquals(7, thread.getPriority());
		}
	}

	@Test
	public void dedicatedModeRunsEachTaskOnAThreadOfItsOwn() throws Exception
	{
		System.setProperty(PREFIX + "useDedicatedTaskRunner", "true");
		// A one-element array lets the lambda record its thread, because captured locals must be
		// effectively final.
		final Thread[] ran = new Thread[1];
		final CountDownLatch done = new CountDownLatch(1);
		final TaskRunner runner = new SingleThreadPoolTaskRunnerFactory().createTaskRunner(() ->
		{
			ran[0] = Thread.currentThread();
			done.countDown();
			return false;
		}, "dedicated-task");
		runner.wakeup();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		runner.shutdown();
		// In dedicated mode the thread takes the name passed with the task.
		assertEquals("dedicated-task", ran[0].getName());
	}

	@Test
	public void settingsBoundThePoolAndSetTheDaemonFlag() throws Exception
	{
		System.setProperty(PREFIX + "maximumPoolSize", "1");
		System.setProperty(PREFIX + "daemon", "yes");
		final SingleThreadPoolTaskRunnerFactory factory = new SingleThreadPoolTaskRunnerFactory();
		final CountDownLatch entered = new CountDownLatch(1);
		final Semaphore release = new Semaphore(0);
		final boolean[] daemon = { true };
		final TaskRunner held = factory.createTaskRunner(() ->
		{
			daemon[0] = Thread.currentThread().isDaemon();
			entered.countDown();
			// This blocks the only pool thread until it is released, so no thread is free when the
			// second runner wakes.
			release.acquireUninterruptibly();
			return false;
		}, "held");
		held.wakeup();
		assertTrue(entered.await(10, TimeUnit.SECONDS));
		try
		{
			// With one thread already busy, the second wakeup is rejected instead of being queued.
			assertThrows(RejectedExecutionException.class, factory.createTaskRunner(() -> false, "second")::wakeup);
		}
		finally
		{
			// The release is in a finally block, so the held thread ends even if the assertion
			// fails.
			release.release();
		}
		// The test expects the daemon value "yes" to leave pool threads as non-daemon threads.
		assertFalse(daemon[0]);
	}
}
