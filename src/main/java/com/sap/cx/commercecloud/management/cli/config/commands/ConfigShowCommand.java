/*
 * Prints the saved value of a single config key given as the only parameter.
 */
package com.sap.cx.commercecloud.management.cli.config.commands;

import com.sap.cx.commercecloud.management.cli.common.ConsoleWriter;
import com.sap.cx.commercecloud.management.cli.config.ConfigFacade;
import com.sap.cx.commercecloud.management.cli.exception.ExitCodes;

import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(name = "show", description = "Show a configuration property value.", mixinStandardHelpOptions = true)
@Component
public class ConfigShowCommand implements Callable<Integer> {

    @Autowired
    private ConfigFacade configFacade;

    @Autowired
    private ConsoleWriter consoleWriter;

    @Parameters(index = "0", arity = "1", paramLabel = "KEY", description = "Property key")
    private String key;

    @Override
    public Integer call() throws Exception {
        // get reads the cache that was loaded when ConfigFacade was built. For a key that is not
        // set it returns null, which is passed as is to printMessage.
        String value = configFacade.get(key);
        consoleWriter.printMessage(value);
        return ExitCodes.OKAY;
    }

}
