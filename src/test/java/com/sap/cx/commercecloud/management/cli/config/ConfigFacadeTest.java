/*
 * Tests ConfigFacade against a properties file in a JUnit temporary directory, reached through a
 * ConfigService whose file path is overridden. They check the values returned by set, get and
 * delete, what reaches the file, and the fallback when the file cannot be read.
 */
package com.sap.cx.commercecloud.management.cli.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.sap.cx.commercecloud.management.cli.common.RecordingConsoleWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFacadeTest {

    @TempDir
    Path directory;

    private final RecordingConsoleWriter consoleWriter = new RecordingConsoleWriter();

    /**
     * Anonymous subclass that only redirects getFilePath, so the facade reads and writes the given
     * file instead of its default path.
     */
    private ConfigService serviceAt(Path file) {
        return new ConfigService() {
            @Override
            public Path getFilePath() {
                return file;
            }
        };
    }

    @Test
    void setAndDeleteWriteTheFileAndTheSnapshot() throws IOException {
        // The directory new does not exist yet, so the first set must create it when writing.
        Path file = directory.resolve("new/config.properties");
        ConfigFacade facade = new ConfigFacade(serviceAt(file), consoleWriter);

        // set returns the previous value: null for a new key, then S1 when S2 replaces it.
        assertThat(facade.set("subscription-code", "S1")).isNull();
        assertThat(facade.set("subscription-code", "S2")).isEqualTo("S1");
        assertThat(facade.get("subscription-code")).isEqualTo("S2");
        assertThat(Files.readString(file)).contains("subscription-code=S2");

        // delete returns the removed value, and the key disappears from both get and the file.
        assertThat(facade.delete("subscription-code")).isEqualTo("S2");
        assertThat(facade.get("subscription-code")).isNull();
        assertThat(Files.readString(file)).doesNotContain("subscription-code");
    }

    @Test
    void keepsKeysWrittenToTheFileSinceStartUp() throws IOException {
        Path file = directory.resolve("config.properties");
        ConfigFacade facade = new ConfigFacade(serviceAt(file), consoleWriter);
        // The file is written after the facade was built, and the set below must keep that key, so
        // set merges with what is on disk rather than writing only the keys known at construction.
        Files.writeString(file, "cpapi-server=http://api.test\n");

        facade.set("auth-credentials", "tok");

        assertThat(facade.getAll()).containsEntry("cpapi-server", "http://api.test").containsEntry("auth-credentials", "tok");
    }

    @Test
    void startsEmptyWhenTheFileCannotBeRead() {
        // The path given is the temporary directory itself, which cannot be read as a properties
        // file; the facade reports this and starts with no keys.
        ConfigFacade facade = new ConfigFacade(serviceAt(directory), consoleWriter);

        assertThat(facade.getAll()).isEmpty();
        assertThat(consoleWriter.errors).first().isEqualTo("Couldn't read properties from config file. Using default properties.");
    }
}
