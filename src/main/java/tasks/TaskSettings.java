/*
 * Per-task priority, delay, weight and tag, built through Builder; Task reads priority to order
 * the queue and delay to schedule its run.
 */
package tasks;

/**
 * 任务配置
 */
public class TaskSettings
{
	/**
	 * 优先级
	 */
	public int priority;

	/**
	 * 延时
	 */
	public long delay;

	/**
	 * 权重
	 */
	public int weight;

	/**
	 * 标签
	 */
	public String tag;

	public TaskSettings()
	{
	}

	public TaskSettings(Builder builder)
	{
		this.tag = builder.tag;
		this.priority = builder.priority;
		this.delay = builder.delay;
		this.weight = builder.weight;
	}

	/**
	 * Ignores this instance and returns new settings with priority 0, delay 0, weight 1 and a null
	 * tag.
	 */
	public TaskSettings defaults()
	{
		return new Builder()
				.setPriority(0)
				.setDelay(0)
				.setWeight(1)
				.build();
	}

	public int getPriority()
	{
		return priority;
	}

	public long getDelay()
	{
		return delay;
	}

	/**
	 * Starts at priority 0, delay 0, weight 1 and a null tag; each setter returns this for
	 * chaining.
	 */
	public static class Builder
	{
		/**
		 * 优先级
		 */
		public int priority;

		/**
		 * 延时
		 */
		public long delay;

		/**
		 * 权重
		 */
		public int weight = 1;

		/**
		 * 标签
		 */
		public String tag;

		public TaskSettings build()
		{
			return new TaskSettings(this);
		}

		public TaskSettings.Builder setPriority(int priority)
		{
			this.priority = priority;
			return this;
		}

		public TaskSettings.Builder setDelay(long delay)
		{
			this.delay = delay;
			return this;
		}

		public TaskSettings.Builder setWeight(int weight)
		{
			this.weight = weight;
			return this;
		}

		public TaskSettings.Builder setTag(String tag)
		{
			this.tag = tag;
			return this;
		}
	}

}
