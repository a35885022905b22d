/*
 * Builds the CommandLine bean that Main executes. The root command is wrapped with the injected
 * picocli factory, which creates the subcommand instances; then the shared exception handler is
 * attached and the version is written into every command of the tree.
 */
package com.sap.cx.commercecloud.management.cli.main;

import com.sap.cx.commercecloud.management.cli.exception.ExecutionExceptionHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import picocli.CommandLine;

@Configuration
public class MainConfiguration {

    private final CommandLine.IFactory factory;
    private final MainCommand mainCommand;
    private final ExecutionExceptionHandler exceptionHandler;

    /**
     * The trailing colon gives an empty default, so a missing program.version property does not
     * stop startup.
     */
    @Value("${program.version:}")
    private String version;

    @Autowired
    public MainConfiguration(
        CommandLine.IFactory factory,
        MainCommand mainCommand,
        ExecutionExceptionHandler exceptionHandler
    ) {
        this.factory = factory;
        this.mainCommand = mainCommand;
        this.exceptionHandler = exceptionHandler;
    }

    @Bean
    CommandLine commandLine() {
        CommandLine cmd = new CommandLine(mainCommand, factory);
        // Picocli passes this setting on to subcommands that are already registered, which happens
        // in the constructor from the annotations.
        cmd.setExecutionExceptionHandler(exceptionHandler);
        setVersion(cmd);

        return cmd;
    }

    // Every command that offers --version prints the program's version from the build.
    private void setVersion(CommandLine commandLine) {
        commandLine.getCommandSpec().version(version);
        commandLine.getSubcommands().values().forEach(this::setVersion);
    }
}
