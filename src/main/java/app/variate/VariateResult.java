package app.variate;

/**
 * A variate loaded for a run (app.model.BaseVariate): its type, name, scope and value.
 */
public interface VariateResult {
    int getType();

    String getName();

    int getScope();

    String getValue();

    boolean setValue(String value);

    String getFirstItem();

    int countItems();
}
