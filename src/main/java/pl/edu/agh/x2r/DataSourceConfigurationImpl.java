/*
 * Stores data source settings as a map from string keys to string values, with lookup, insertion,
 * key listing and equality based on the stored entries.
 */
package pl.edu.agh.x2r;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DataSourceConfigurationImpl implements DataSourceConfiguration {

    private Map<String, String> config = new HashMap<>();

    @Override
    public String get(String key) {
	return config.get(key);
    }

    @Override
    public void put(String key, String value) {
	config.put(key, value);

    }

    @Override
    public Set<String> getKeys() {
	// The returned set is the map's live key view, so removing a key from it also removes that
	// setting.
	return config.keySet();
    }

    @Override
    public boolean containsKey(String key) {
	return config.containsKey(key);
    }

    @Override
    public boolean equals(Object obj) {
	if (!(obj instanceof DataSourceConfigurationImpl))
	    return false;

	DataSourceConfigurationImpl otherConf = (DataSourceConfigurationImpl) obj;
	// Maps of different sizes can never match, so only maps of the same size are compared entry by
	// entry.
	if (otherConf.config.size() != this.config.size()) {
	    return false;
	}
	for (Map.Entry<String, String> mapEntry : config.entrySet()) {
	    String key = mapEntry.getKey();
	    String value = mapEntry.getValue();
	    // A null value matches when the other configuration returns null for the same key.
	    if (value == null && otherConf.get(key) != null) {
		return false;
	    }
	    if (value != null && !value.equals(otherConf.get(key))) {
		return false;
	    }
	}
	return true;
    }

    @Override
    public int hashCode() {
	// Taken from the map, so configurations with equal entries give equal hash codes.
	return config.hashCode();
    }

}
