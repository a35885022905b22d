/*
 * Loads and stores the config as a Java properties file in a per-user location chosen by operating
 * system. Each call opens the file afresh, and no state is kept between calls.
 */
package com.sap.cx.commercecloud.management.cli.config;

import static com.sap.cx.commercecloud.management.cli.common.Constants.PROGRAM_NAME;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.springframework.stereotype.Component;

@Component
public class ConfigService {

    private static final String FILE_NAME = "config.properties";

    /**
     * Reads config properties from user's default config file
     *
     * @return properties or an empty Properties instance
     */
    public Properties readProperties() throws IOException {
        Properties properties = new Properties();
        Path path = getFilePath();
        // A missing file is not an error: callers get an empty set, so the first run works before
        // anything has been written.
        if (!Files.exists(path)) {
            return properties;
        }

        try (BufferedReader bufferedReader = Files.newBufferedReader(path)) {
            properties.load(bufferedReader);
        }

        return properties;
    }

    /**
     * Writes properties to a config file
     */
    public void writeProperties(Properties properties) throws IOException {
        Path filePath = getFilePath();

        Path directoryPath = filePath.getParent();
        // Creates the program folder on the first write; getParent returns null only for a bare
        // file name.
        if (directoryPath != null) {
            if (!Files.exists(directoryPath)) {
                Files.createDirectories(directoryPath);
            }
        }

        // Overwrites the whole file with the given set, so callers must pass every key they want
        // to keep. store also writes the program name and a timestamp as comment lines.
        try (BufferedWriter bufferedWriter = Files.newBufferedWriter(filePath)) {
            properties.store(bufferedWriter, PROGRAM_NAME);
        }
    }

    public Path getFilePath() {
        String osName = System.getProperty("os.name");
        // On Windows the path is LOCALAPPDATA\sapccm\config.properties; on other systems it is
        // user.home/.config/sapccm/config.properties.
        if (osName != null && osName.startsWith("Windows")) {
            return Paths.get(System.getenv("LOCALAPPDATA"), PROGRAM_NAME, FILE_NAME);
        } else {
            return Paths.get(System.getProperty("user.home"), ".config", PROGRAM_NAME, FILE_NAME);
        }
    }
}
