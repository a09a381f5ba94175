/*
 * Holds the queue limit and concurrency, built through Builder, whose defaults are an unbounded
 * limit and one task at a time.
 */
package tasks;

/**
 * 队列配置
 */
public class QueueConfig
{
	public int limit;
	public int concurrency;

	public QueueConfig()
	{
	}

	public QueueConfig(QueueConfig.Builder builder)
	{
		this.limit = builder.limit;
		this.concurrency = builder.concurrency;
	}

	/**
	 * Ignores this object's fields and returns a fresh default config.
	 */
	public QueueConfig defaultConfig()
	{
		return new QueueConfig.Builder().build();
	}

	public int getConcurrency()
	{
		return concurrency;
	}

	public static class Builder
	{

		public int limit = Integer.MAX_VALUE;
		public int concurrency = 1;

		public QueueConfig build()
		{
			return new QueueConfig(this);
		}
	}
}
