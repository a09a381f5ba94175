package app.filter;

/**
 * 过滤器
 *
 * @param <R> 待过滤数据的类型
 */
public interface Filter<R> {
    /**
     * 返回数据是否匹配过滤标准.
     *
     * @param data     待过滤的数据
     * @param criteria 过滤标准
     * @return 匹配则返回true  boolean
     */
    boolean matches(R data, Criteria criteria);

    /**
     * The interface Criteria.
     */
    interface Criteria {
    }
}
