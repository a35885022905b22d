/*
 * Keeps an in-memory copy of the config properties for reads and sends every change through
 * ConfigService. Reads use the cache loaded at construction. Each write rereads the file, applies
 * the change, writes the result back, and only then replaces the cache, so after a successful
 * write the cache matches the file. If reading or writing throws, the cache keeps its previous
 * contents.
 */
package com.sap.cx.commercecloud.management.cli.config;

import com.sap.cx.commercecloud.management.cli.common.ConsoleWriter;

import java.io.IOException;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigFacade {

    private final ConsoleWriter consoleWriter;
    private final ConfigService configService;

    /**
     * Never null after construction, because a read failure falls back to an empty set.
     */
    private Properties cachedProperties;

    @Autowired
    public ConfigFacade(ConfigService configService, ConsoleWriter consoleWriter) {
        this.consoleWriter = consoleWriter;
        this.configService = configService;

        // A failed read is printed rather than thrown, so the program still starts, with an empty
        // config.
        updateCachedProperties();
    }

    private void updateCachedProperties() {
        try {
            cachedProperties = configService.readProperties();
        } catch (IOException e) {
            cachedProperties = new Properties();
            consoleWriter.printError("Couldn't read properties from config file. Using default properties.");
            consoleWriter.printError(e.getLocalizedMessage());
        }
    }

    /**
     * Returns a copy of all config properties
     */
    public Properties getAll() {
        // Returns a copy, so callers cannot change the cache through the result.
        Properties mergedProperties = new Properties();
        mergedProperties.putAll(cachedProperties);
        return mergedProperties;
    }

    /**
     * Returns a property value by key
     * 
     * @return String value or null
     */
    public String get(String key) {
        return cachedProperties.getProperty(key);
    }

    /**
     * Sets a property
     * 
     * @return previous value or null
     */
    public Object set(String key, String value) throws IOException {
        // Rereads the file instead of using the cache, so keys written to the file since startup
        // are kept.
        Properties properties = configService.readProperties();
        Object previousValue = properties.setProperty(key, value);

        configService.writeProperties(properties);

        cachedProperties = properties;

        return previousValue;
    }

    /**
     * Sets all properties, merging them with the old property list
     */
    public void setAll(Properties updatedProperties) throws IOException {
        Properties oldProperties = configService.readProperties();
        // Incoming keys overwrite existing ones, and keys absent from updatedProperties stay as
        // they were.
        oldProperties.putAll(updatedProperties);

        configService.writeProperties(oldProperties);

        cachedProperties = oldProperties;
    }

    /**
     * Deletes property
     * 
     * @return deleted value
     */
    public Object delete(String key) throws IOException {
        Properties properties = configService.readProperties();
        // Removing a key that is not present returns null, but the file is still rewritten.
        Object previousValue = properties.remove(key);

        configService.writeProperties(properties);

        cachedProperties = properties;

        return previousValue;
    }
}
