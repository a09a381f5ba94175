/*
 * Process-wide queue with a priority-sorted pending list and a running list. The dispatcher
 * enqueues tasks, dequeues batches up to the configured concurrency, and removes finished ones.
 */
package tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 任务队列：全局管理
 */
public class TaskQueue
{
	public static class Holder {
		/**
		 * The holder class defers creation until first access, and class initialization makes it
		 * happen once.
		 */
		public final static TaskQueue INSTANCE = new TaskQueue();

		public static TaskQueue getInstance() {
			return INSTANCE;
		}
	}
	public static TaskQueue getInstance() { return TaskQueue.Holder.getInstance(); }

	/**
	 * 正待执行队列
	 */
	public List<Task> pending;
	/**
	 * 正在执行队列
	 */
	public List<Task> running;
	public QueueConfig config;

	public TaskQueue()
	{
		if(this.running == null){
			this.running = new ArrayList<>();
		}

		if (this.pending == null){
			this.pending = new ArrayList<>();
		}
	}

	public void enqueue(Task task)
	{
		this.pending.add(task);
		// Sorted after every add using Task.compareTo; the sort is stable, so equal priorities
		// keep their insertion order.
		Collections.sort(this.pending);
	}

	public void clear()
	{
		this.clearPending();
		this.clearRunning();
	}

	public void clearRunning()
	{
		this.running.clear();
	}

	public void clearPending()
	{
		this.pending.clear();
	}

	public List<Task> getRunning()
	{
		return this.running;
	}

	public QueueConfig getConfig()
	{
		return this.config == null ? new QueueConfig().defaultConfig() : this.config;
	}

	public void requeueRunning()
	{
		// Requeued tasks are appended without a re-sort, so they wait behind pending tasks until
		// the next enqueue sorts again.
		this.pending.addAll(this.running);
		this.running.clear();
	}

	public List<Task> dequeue()
	{
		// With the default concurrency of 1 and three pending tasks, limit is 1 and only the head
		// moves to running.
		int limit = this.getConfig().getConcurrency();

		if (limit > this.pending.size())
		{
			limit = this.pending.size();
		}

		for (int i = 0; i < limit; i++)
		{
			if (this.pending.get(0) != null)
			{
				this.running.add(this.pending.get(0));
				this.pending.remove(0);
			}
		}

		return this.running;
	}

	public void finish(Task task)
	{
		this.running.remove(task);
	}


}
