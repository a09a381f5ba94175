package app.api;

public interface NumberVariateApi extends VariateResult {
    double[] getDoubles();

    void setDoubles(double[] values);

    default double[] getNumbers() {
        return getDoubles();
    }

    default void setNumbers(double[] values) {
        setDoubles(values);
    }
}
