/*
 * Drives the shared TaskQueue on the main thread. addTask enqueues a task and starts work when
 * nothing is running. executeTask attaches a callback and posts the task after its delay; on
 * finish or failure that callback removes the task from running and moves on. destroy nulls the
 * queue, so late callbacks return early.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务调度
 */
public class TaskDispatcher
{

	public TaskQueue queue;
	public Handler handler;

	public TaskDispatcher()
	{
		this.queue = TaskQueue.getInstance();
		this.handler = new Handler(Looper.getMainLooper());

	}

	public void addTask(Task task)
	{
		enqueueTask(task);
		runIfIdle();
	}

	public void enqueueTask(Task task)
	{
		queue.enqueue(task);
	}

	public void cancelAll()
	{
		List<Task> running = queue.getRunning();
		// Copied before the clear so the loop still sees the tasks that were running.
		List<Task> tasks = running == null ? null : new ArrayList<>(running);

		if (this.queue != null)
		{
			this.queue.clear();
		}
		if (tasks != null)
		{
			// Every running task's finish callback fires after the queue is cleared.
			for (int i = 0; i < tasks.size(); i++)
			{
				tasks.get(i).finish();
			}
		}
	}

	public void resume()
	{
		runIfIdle();
	}

	public void destroy()
	{
		if (this.queue != null)
		{
			this.queue.clear();
		}
		this.queue = null;
		this.handler = null;
	}

	public void pauseTasks()
	{
		queue.requeueRunning();
	}

	public final void clearAll()
	{
		queue.clear();
	}

	public void runIfIdle()
	{
		List<Task> tasks = queue.getRunning();
		if (tasks.size() == 0)
		{
			executeNext();
		}
	}

	public final void executeNext()
	{
		List<Task> tasks = queue.getRunning();

		if (tasks.size() == 0)
		{
			// Moves up to the configured concurrency of pending tasks into running; only the first
			// of them is started here.
			tasks = queue.dequeue();
		}

		if (tasks.size() > 0)
		{
			executeTask(tasks.get(0));
		}else{
			// 表示都处理完成后 执行的操作
			clearAll();
		}

	}

	/**
	 * 执行结束后的个性化处理
	 */
	public final void onIdle(){
	}

	public final void executeTask(final Task task)
	{
		task.setCallback(new TaskCallback()
		{
			@Override
			public void onSuccess()
			{
				if (queue == null){
					return;
				}

				// onSuccess does not advance the queue; only onFinish and onFail call executeNext.
				queue.finish(task);
				onIdle();
			}

			@Override
			public void onFinish()
			{
				if (queue == null){
					return;
				}

				queue.finish(task);
				executeNext();
			}

			@Override
			public void onFail(int reasonType,String msg)
			{
				new StringBuilder().append("executeTaskFail").append("reasonType=").append(reasonType);
                //程序中途关闭的情况
                if (queue == null){
                    return;
                }
				queue.finish(task);
				executeNext();
			}
		});

		// Runs on the main looper after the delay in the task's settings, which is zero by
		// default.
		handler.postDelayed(()->{
			task.run();
		}, task.getOptions().getDelay());
	}
}
