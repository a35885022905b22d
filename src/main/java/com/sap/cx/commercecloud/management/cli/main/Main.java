/*
 * Starts the Spring context, which hands the arguments to the picocli CommandLine bean through
 * CommandLineRunner, and turns the outcome into the process exit code. run stores the code
 * returned by execute, and SpringApplication.exit closes the context and collects that code back
 * through ExitCodeGenerator. A RuntimeException escaping startup or the run is printed and mapped
 * to USAGE for IllegalArgumentException and to SOFTWARE otherwise.
 */
package com.sap.cx.commercecloud.management.cli.main;

import com.sap.cx.commercecloud.management.cli.common.ConsoleWriter;
import com.sap.cx.commercecloud.management.cli.exception.ExitCodes;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jmx.JmxAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.MultipartAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;

import picocli.CommandLine;

@SpringBootApplication(
    exclude = { MultipartAutoConfiguration.class, JmxAutoConfiguration.class }
)
@ComponentScan("com.sap.cx.commercecloud.management.cli")
public class Main implements CommandLineRunner, ExitCodeGenerator {

    private final CommandLine cmd;
    // Stays 0 unless run is called.
    private int exitCode;

    @Autowired
    public Main(CommandLine cmd) {
        this.cmd = cmd;
    }

    @Override
    public void run(String... args) {
        exitCode = cmd.execute(args);
    }

    @Override
    public int getExitCode() {
        return exitCode;
    }

    public static void main(String[] args) {
        int exitCode = ExitCodes.OKAY;
        try {
            exitCode = SpringApplication.exit(SpringApplication.run(Main.class, args));
        } catch (RuntimeException exception) {
            exitCode = handleRuntimeException(exception);
        } finally {
            System.exit(exitCode);
        }
    }

    private static int handleRuntimeException(RuntimeException exception) {
        // Built directly rather than injected, because this static path can run after the context
        // failed to start.
        new ConsoleWriter().printError(exception.getMessage());
        if (exception instanceof IllegalArgumentException) {
            return ExitCodes.USAGE;
        } else {
            return ExitCodes.SOFTWARE;
        }
    }
}
