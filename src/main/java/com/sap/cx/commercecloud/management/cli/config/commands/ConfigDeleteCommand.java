/*
 * Removes one key from the config file through ConfigFacade, then returns ExitCodes.OKAY.
 */
package com.sap.cx.commercecloud.management.cli.config.commands;

import com.sap.cx.commercecloud.management.cli.config.ConfigFacade;
import com.sap.cx.commercecloud.management.cli.exception.ExitCodes;

import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(name = "delete", description = "Delete a configuration property.", mixinStandardHelpOptions = true)
@Component
public class ConfigDeleteCommand implements Callable<Integer> {

    @Autowired
    private ConfigFacade configFacade;

    @Parameters(index = "0", arity = "1", paramLabel = "KEY", description = "Property key")
    private String key;

    @Override
    public Integer call() throws Exception {
        // The removed value is ignored, so deleting an absent key still succeeds and rewrites the
        // file. I/O errors propagate out of call.
        configFacade.delete(key);
        return ExitCodes.OKAY;
    }
}
