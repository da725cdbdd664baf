package pl.edu.agh.x2r;

import java.util.Set;

/**
 * Interface passed to DataSourceAdapters. Configuration stored using Map
 * interface
 */
public interface DataSourceConfiguration {

    /**
     * Method for getting access to configuration value from key
     * 
     * @param key
     * @return corresponding value
     */
    String get(String key);

    /**
     * Method for setting configuration values
     * 
     * @param key
     * @param value
     */
    void put(String key, String value);

    /**
     * 
     * @return list of keys
     */
    Set<String> getKeys();

    /**
     * 
     * @param key
     * @return wheter this configuration has specified key
     */
    boolean containsKey(String key);

}
