/*
 * Stores one key and value in the config file through ConfigFacade; both positional parameters are
 * required.
 */
package com.sap.cx.commercecloud.management.cli.config.commands;

import com.sap.cx.commercecloud.management.cli.config.ConfigFacade;
import com.sap.cx.commercecloud.management.cli.exception.ExitCodes;

import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(name = "set", description = "Set a configuration property value.", mixinStandardHelpOptions = true)
@Component
public class ConfigSetCommand implements Callable<Integer> {

    @Autowired
    private ConfigFacade configFacade;

    @Parameters(index = "0", arity = "1", paramLabel = "KEY", description = "Property key")
    private String key;

    @Parameters(index = "1", arity = "1", paramLabel = "VALUE", description = "Property value")
    private String value;

    @Override
    public Integer call() throws Exception {
        // Any key is accepted, not only those in ConfigProperties. An existing value is replaced
        // and the previous one is discarded, and write failures propagate as exceptions.
        configFacade.set(key, value);
        return ExitCodes.OKAY;
    }

}
