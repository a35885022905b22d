/*
 * Implements the list subcommand, which fetches the deployments of a subscription and prints them
 * as a table, or prints a short notice when none exist. The list is narrowed to one build when
 * --build-code is given.
 */
package com.sap.cx.commercecloud.management.cli.deployment.commands;

import com.sap.cx.commercecloud.management.cli.common.ConsoleWriter;
import com.sap.cx.commercecloud.management.cli.common.Descriptions;
import com.sap.cx.commercecloud.management.cli.common.ParameterValidator;
import com.sap.cx.commercecloud.management.cli.config.ConfigValueProvider;
import com.sap.cx.commercecloud.management.cli.deployment.DeploymentFacade;
import com.sap.cx.commercecloud.management.cli.exception.ExitCodes;
import com.sap.cx.commercecloud.management.openapi.model.DeploymentDetailDTO;

import java.util.List;
import java.util.concurrent.Callable;

import javax.validation.constraints.NotBlank;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import picocli.CommandLine;

@CommandLine.Command(name = "list", description = "List deployments.", mixinStandardHelpOptions = true, defaultValueProvider = ConfigValueProvider.class)
@Component
public class DeploymentListCommand implements Callable<Integer> {
	@Autowired
	private DeploymentFacade deploymentFacade;

	@Autowired
	private ConsoleWriter consoleWriter;

	@Autowired
	private ParameterValidator validator;

	@NotBlank(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
	@CommandLine.Option(names = { "--subscription-code" }, required = true, description = Descriptions.SUBSCRIPTION_CODE)
	private String subscriptionCode;

	/**
	 * Optional and carries no constraint; when absent it stays null, and getList passes it
	 * unchanged to the API as the build filter.
	 */
	@CommandLine.Option(names = { "--build-code" }, required = false, description = "build code of the deployments that are going to be fetched")
	private String buildCode;

	@Override
	public Integer call() throws Exception {
		validator.validateAndThrow(this);
		List<DeploymentDetailDTO> deploymentsList = deploymentFacade.getList(subscriptionCode, buildCode);

		// An empty result prints a message instead of a table that would hold only the header row.
		if (deploymentsList.isEmpty()) {
			consoleWriter.printMessage("No deployments found for subscription and build.");
		} else {
			deploymentFacade.renderAsciiTable(deploymentsList);
		}
		// Returns OK whether or not any deployments were found.
		return ExitCodes.OKAY;
	}

}
