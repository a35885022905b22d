/*
 * Prints every saved config property as one line in the form "key - value".
 */
package com.sap.cx.commercecloud.management.cli.config.commands;

import com.sap.cx.commercecloud.management.cli.common.ConsoleWriter;
import com.sap.cx.commercecloud.management.cli.config.ConfigFacade;
import com.sap.cx.commercecloud.management.cli.exception.ExitCodes;

import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import picocli.CommandLine.Command;

@Command(name = "list", description = "List configuration properties.", mixinStandardHelpOptions = true)
@Component
public class ConfigListCommand implements Callable<Integer> {

    @Autowired
    private ConfigFacade configFacade;

    @Autowired
    private ConsoleWriter consoleWriter;

    @Override
    public Integer call() {
        // Reads a copy of the cache loaded at startup. Properties is a hash table, so the lines
        // are not sorted, and an empty config prints nothing.
        configFacade.getAll()
                .entrySet()
                .stream()
                .map(entry -> entry.getKey() + " - " + entry.getValue())
                .forEach(consoleWriter.getOut()::info);
        return ExitCodes.OKAY;
    }
}
