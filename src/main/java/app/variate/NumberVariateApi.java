package app.variate;

public interface NumberVariateApi extends VariateResult {
    double[] getDoubles();

    void setDoubles(double[] values);

    boolean isValidValue(String string);
}
