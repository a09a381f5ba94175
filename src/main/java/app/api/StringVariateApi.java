package app.api;

public interface StringVariateApi extends VariateResult {
    String[] readStrings();

    void setStrings(String[] strings);

    default String[] getStrings() {
        return readStrings();
    }
}
