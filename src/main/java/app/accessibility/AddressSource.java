package app.accessibility;

import java.util.List;

/**
 * The interface Address source.
 */
public interface AddressSource {

    /**
     * Gets addresses.
     *
     * @return the addresses
     */
    List<String> getAddresses();

}
