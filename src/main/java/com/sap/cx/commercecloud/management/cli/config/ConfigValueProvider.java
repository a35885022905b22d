/*
 * Supplies picocli option defaults from the saved config. The option's longest name, with its
 * first "--" removed, is used as the key, so --subscription-code reads subscription-code.
 */
package com.sap.cx.commercecloud.management.cli.config;

import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;

import picocli.CommandLine.IDefaultValueProvider;
import picocli.CommandLine.Model.ArgSpec;
import picocli.CommandLine.Model.OptionSpec;

public class ConfigValueProvider implements IDefaultValueProvider {

    private static final Pattern PATTERN = Pattern.compile("--");

    @Autowired
    private ConfigFacade configFacade;

    @Override
    public String defaultValue(ArgSpec argSpec) throws Exception {

        // Positional, multi-value and interactive arguments never get config defaults; returning
        // null tells picocli there is no default.
        if (!argSpec.isOption() || argSpec.isMultiValue() || argSpec.isPositional() || argSpec.interactive()) {
            return null;
        }

        if (argSpec.isOption() && argSpec instanceof OptionSpec) {
            OptionSpec optionSpec = (OptionSpec) argSpec;
            String longestName = optionSpec.longestName();
            String configName = PATTERN.matcher(longestName).replaceFirst("");

            return configFacade.get(configName);
        } else {
            return null;
        }
    }

}
