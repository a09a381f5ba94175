/*
 * Base for a queued task, ordered by its settings' priority, that reports its outcome through a
 * callback the dispatcher sets. run calls execute only when canCreate allows it, then reports
 * failure type 1 if the task is still not shown.
 */
package tasks;

import android.content.Context;

public abstract class Task implements Comparable<Task>
{

	public Context context;

	public TaskCallback callback;

	public Task(Context context)
	{
		this.context = context;
	}

	public boolean canCreate()
	{
		return true;
	}

	@Override
	public int compareTo(Task secondTask)
	{
		// Ascending order: priorities 1 and 3 give 1 - 3 = -2, so the priority-1 task sorts ahead.
		return getOptions().getPriority() - secondTask.getOptions().getPriority();
	}

    public TaskSettings createOptions()
    {
        return null;
    }

    /**
     * 开始具体的执行
     */
	public abstract void execute();

    /**
     * 判断是否显示
     * @return boolean
     */
    public abstract boolean isShown();

    /**
     * 执行 弹窗
     */
	public void run()
	{
		//执行弹窗检测
		checkAndExecute();

		if (canCreate() && !isShown())
		{
			if (callback != null)
			{
				callback.onFail(1,"弹窗显示失败");
			}
		}

	}

	public Context getContext()
	{
		return context;
	}

	public TaskCallback getCallback()
	{
		return callback;
	}

	public void setCallback(TaskCallback callback)
	{
		this.callback = callback;
	}

	public TaskSettings getOptions()
	{
		// createOptions is called again on return, so an override runs twice for each call.
		if (createOptions() == null)
		{
			return new TaskSettings().defaults();
		}

		return createOptions();
	}

	public final void checkAndExecute()
	{
		if (!canCreate())
		{
			if (callback != null)
			{
				callback.onFail(0,"创建任务失败，不符合创建条件");
			}
			return;
		}

		this.execute();
	}

	public void finish()
	{
		if (callback != null)
		{
			callback.onFinish();
		}
	}
}
