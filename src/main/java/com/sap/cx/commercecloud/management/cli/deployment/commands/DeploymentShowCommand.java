/*
 * Implements the show subcommand, which fetches one deployment by subscription and deployment code
 * and prints it as a single-row table. It does no polling and, unlike create, returns OK whenever
 * the fetch succeeds; API errors propagate out of call.
 */
package com.sap.cx.commercecloud.management.cli.deployment.commands;

import com.sap.cx.commercecloud.management.cli.common.Descriptions;
import com.sap.cx.commercecloud.management.cli.common.ParameterValidator;
import com.sap.cx.commercecloud.management.cli.config.ConfigValueProvider;
import com.sap.cx.commercecloud.management.cli.deployment.DeploymentFacade;
import com.sap.cx.commercecloud.management.cli.exception.ExitCodes;
import com.sap.cx.commercecloud.management.openapi.model.DeploymentDetailDTO;

import java.util.Collections;
import java.util.concurrent.Callable;

import javax.validation.constraints.NotBlank;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import picocli.CommandLine;

@CommandLine.Command(name = "show", description = "Show details of a deployment.", mixinStandardHelpOptions = true, defaultValueProvider = ConfigValueProvider.class)
@Component
public class DeploymentShowCommand implements Callable<Integer> {
	@Autowired
	private DeploymentFacade deploymentFacade;

	@Autowired
	private ParameterValidator validator;

	@NotBlank(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
	@CommandLine.Option(names = { "--deployment-code" }, required = true, description = Descriptions.DEPLOYMENT_CODE)
	private String deploymentCode;

	@NotBlank(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
	@CommandLine.Option(names = { "--subscription-code" }, required = true, description = Descriptions.SUBSCRIPTION_CODE)
	private String subscriptionCode;

	@Override
	public Integer call() throws Exception {
		// Blank codes are caught here, before the remote lookup.
		validator.validateAndThrow(this);
		DeploymentDetailDTO deploymentDetailDTO = deploymentFacade.get(subscriptionCode, deploymentCode);
		// The renderer takes an Iterable, so the single result is wrapped in a one-element list;
		// it prints sixteen columns, and null fields remain null cells.
		deploymentFacade.renderAsciiTable(Collections.singletonList(deploymentDetailDTO));
		return ExitCodes.OKAY;
	}
}
