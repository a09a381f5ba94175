package app.filter;

import com.bumptech.glide.load.DataSource;

/**
 * 始终拒绝的过滤器.
 *
 * @param <R> the type parameter
 */
public class RejectAllFilter<R> implements Filter<R> {
    /**
     * The constant REJECT.
     */
    public static final RejectAllFilter<?> REJECT = new RejectAllFilter<>();
    /**
     * The constant REJECT_FACTORY.
     */
    public static final FilterFactory<?> REJECT_FACTORY = new RejectAllFactory<>();

    /**
     * Returns the shared reject-all filter factory.
     *
     * @param <R> the type parameter
     * @return the filter factory
     */
    @SuppressWarnings("unchecked")
    public static <R> FilterFactory<R> factory() {
        // The cast is unchecked but holds because the shared factory never touches values of R, so
        // one instance can serve every type.
        return (FilterFactory<R>) REJECT_FACTORY;
    }

    @Override
    public boolean matches(R data, Criteria criteria) {
        return false;
    }

    /**
     * The type Reject all factory.
     *
     * @param <R> the type parameter
     */
    public static class RejectAllFactory<R> implements FilterFactory<R> {
        @Override
        public Filter<R> create(DataSource dataSource, boolean isFilterEnabled) {
            // Reuses the single REJECT instance and ignores both the data source and the enabled
            // flag.
            return (Filter<R>) REJECT;
        }
    }
}
