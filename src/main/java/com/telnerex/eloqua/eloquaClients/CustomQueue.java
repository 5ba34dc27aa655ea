/*
 * Runs a fixed pool of consumer threads that take DataDefintion batches from a shared list in
 * arrival order and hand each one to the export target. Producers call put, and
 * awaitTermination(false) then tells the consumers that no more input is coming. After that, each
 * thread exits once the list is empty. A thread's failure is recorded as status, code 103 and a
 * message, which getStatus reports.
 */
package com.telnerex.eloqua.eloquaClients;

import com.telnerex.eloqua.eloquaExposedClasses.StatusResponse;
import com.telnerex.eloqua.enums.Status;
import com.telnerex.eloqua.interfaces.IExport;
import com.telnerex.eloqua.jsonClassTemplateModels.DataDefintion;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class CustomQueue
{
	private static Logger log = Logger.getLogger(CustomQueue.class);

	ExecutorService consumer;
	Vector<DataDefintion> sharedQueue;
	/**
	 * Changed only by awaitTermination; while it is true, idle consumers keep waiting for input.
	 */
	Boolean hasMore;
	IExport target;
	Status status;
	int errorCode;
	String msg;

	public CustomQueue(IExport target, int parallelThreadCount)
	{

		consumer = Executors.newFixedThreadPool(parallelThreadCount);
		sharedQueue = new Vector<DataDefintion>();
		this.target = target;

		hasMore = true;

		for (int i = 0; i < parallelThreadCount; i++)
		{
			log.debug("Creating thread " + i);
			consumer.execute(new Runnable()
			{
				@Override
				public void run()
				{
					log.debug("Thread Created" + Thread.currentThread().getName());
					try
					{
						while (true)
						{
							// Once any thread has failed, a thread reaching this point interrupts
							// itself, so its next wait throws and it ends through the catch below.
							if (status == Status.FAILED)
								Thread.currentThread().interrupt();

							while (hasMore && sharedQueue.isEmpty())
							{
								synchronized (sharedQueue)
								{
									log.debug("Queue is empty " + Thread.currentThread().getName() + " is waiting , size: " + sharedQueue.size());
									// The five-second timeout makes the thread recheck the flags
									// even if it misses a notify.
									sharedQueue.wait(5000);
								}
							}

							DataDefintion data = null;
							synchronized (sharedQueue)
							{
								if (!sharedQueue.isEmpty())
								{
									// Removing under the lock keeps two threads from taking the
									// same batch. If another thread emptied the list first, data
									// stays null and is passed to Export as it is.
									data = sharedQueue.remove(0);
									sharedQueue.notifyAll();
								}
							}

							target.Export(data);

							synchronized (sharedQueue)
							{
								// A thread exits only when input has ended and nothing remains
								// queued.
								if (!hasMore && sharedQueue.isEmpty())
								{
									log.info("All items are processed");
									log.debug("--" + Thread.currentThread().getName());
									break;
								}
							}
						}
					}
					catch (Exception e)
					{
						log.error("Failed in CustomQueue:Run() - " + e.getMessage());
						// The catch ends only this thread; the other threads keep running.
						setStatus(Status.FAILED, 103, "Failed in CustomQueue:Run() - " + e.getMessage());
					}
				}
			});
		}

	}

	/**
	 * Passing false signals the end of input; the call then blocks for up to 100 minutes while
	 * queued batches drain.
	 */
	public void awaitTermination(boolean value)
	{
		try
		{
			synchronized (hasMore)
			{
				hasMore = value;
			}

			synchronized (sharedQueue)
			{
				// Wakes waiting consumers so they see the new flag instead of waiting out their
				// timeout.
				sharedQueue.notifyAll();
			}

			consumer.shutdown();
			consumer.awaitTermination(100, TimeUnit.MINUTES);
		}
		catch (Exception e)
		{
			log.error("Failed in CustomQueue:awaitTermination() - " + e.getMessage());
			setStatus(Status.FAILED, 103, "Failed in CustomQueue:awaitTermination() - " + e.getMessage());
		}
	}

	public StatusResponse getStatus()
	{
		return new StatusResponse(status, errorCode, msg);
	}

	public void put(DataDefintion data)
	{
		synchronized (sharedQueue)
		{
			sharedQueue.add(data);
			// Wakes any consumers waiting on the empty list.
			sharedQueue.notifyAll();
		}
	}

	private void setStatus(Status status, int errorCode, String msg)
	{
		this.status = status;
		this.errorCode = errorCode;
		this.msg = msg;
	}
}
