package app.filter;

import com.bumptech.glide.load.DataSource;

/**
 * The interface Filter factory.
 *
 * @param <R> the type parameter
 */
public interface FilterFactory<R> {
    /**
     * Create filter.
     *
     * @param source          the source
     * @param isFilterEnabled the is filter enabled
     * @return the filter
     */
    Filter<R> create(DataSource source, boolean isFilterEnabled);
}
