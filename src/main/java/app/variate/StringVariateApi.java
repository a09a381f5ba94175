package app.variate;

import com.velsatro.db.model.ServiceVariate;

public interface StringVariateApi extends VariateResult {
    String[] getValueArray();

    void restoreFromStore(ServiceVariate var);

    ServiceVariate toStore();

    void setStrings(String[] strings);

    String[] readStrings();

    String[] getLabelArray();
}
