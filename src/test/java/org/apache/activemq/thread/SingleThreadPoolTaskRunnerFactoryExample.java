/*
 * Starts an in-memory broker and a factory whose sessions run on
 * SingleThreadPoolTaskRunnerFactory. It receives the first half of the words on one connection,
 * closes that connection, and receives the rest on a second connection of the same factory.
 * receive sends the words to a queue, counts them off in the listener and returns the delivering
 * threads, which the test reuses.
 */
package org.apache.activemq.thread;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jakarta.jms.Connection;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * Two connections of one factory receive on the shared pool; the second still receives after the
 * first is closed. Words are given as arguments.
 */
public class SingleThreadPoolTaskRunnerFactoryExample
{
	public static void main(final String[] args) throws Exception
	{
		if (args.length == 0)
		{
			System.out.println("usage: SingleThreadPoolTaskRunnerFactoryExample WORD...");
			return;
		}
		final BrokerService broker = new BrokerService();
		broker.setBrokerName("example");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();

		final ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory("vm://example?broker.persistent=false&broker.useJmx=false");
		connectionFactory.setSessionTaskRunner(new SingleThreadPoolTaskRunnerFactory());
		final List<String> words = Arrays.asList(args);
		// Rounds up, so three words split two and one. A single word leaves the second list empty,
		// and its latch of zero lets receive return at once.
		final int half = (args.length + 1) / 2;

		final Connection first = connectionFactory.createConnection();
		final Connection second = connectionFactory.createConnection();
		receive(first, "first", words.subList(0, half));
		first.close();
		System.out.println("first connection closed");
		receive(second, "second", words.subList(half, args.length));

		second.close();
		broker.stop();
	}

	/**
	 * Sends the words to the queue and waits until the connection's listener has received them all.
	 * Returns the threads that delivered them.
	 */
	static Collection<Thread> receive(final Connection connection, final String queue, final List<String> words) throws Exception
	{
		final CountDownLatch received = new CountDownLatch(words.size());
		final Collection<Thread> threads = new ConcurrentLinkedQueue<>();
		final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// The listener is set before connection.start(), so no message is delivered before it
		// exists.
		session.createConsumer(session.createQueue(queue)).setMessageListener(message ->
		{
			final Thread thread = Thread.currentThread();
			try
			{
				System.out.println(thread.getName() + " daemon=" + thread.isDaemon() + " priority=" + thread.getPriority()
						+ ": " + ((TextMessage) message).getText());
			}
			catch (final Exception e)
			{
				// A failed getText is only printed; the word still counts down, so the wait cannot
				// stall on it.
				e.printStackTrace();
			}
			threads.add(thread);
			received.countDown();
		});
		connection.start();
		final MessageProducer producer = session.createProducer(session.createQueue(queue));
		for (final String word : words)
		{
			producer.send(session.createTextMessage(word));
		}
		// Thirty seconds bounds the wait, and the latch also makes the listener threads' additions
		// visible to the caller.
		if (!received.await(30, TimeUnit.SECONDS))
		{
			throw new IllegalStateException("not all words arrived on " + queue);
		}
		return threads;
	}
}
