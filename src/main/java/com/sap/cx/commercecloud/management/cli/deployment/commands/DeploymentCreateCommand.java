/*
 * Implements the create subcommand, which builds a deployment request from the required options
 * and submits it. Unless --no-wait is given, it then blocks in the facade's polling loop until the
 * deployment finishes, fails or times out. Afterwards it fetches the deployment once more, prints
 * it as a table and maps the outcome to an exit code.
 */
package com.sap.cx.commercecloud.management.cli.deployment.commands;

import com.sap.cx.commercecloud.management.cli.common.Descriptions;
import com.sap.cx.commercecloud.management.cli.common.ParameterValidator;
import com.sap.cx.commercecloud.management.cli.config.ConfigValueProvider;
import com.sap.cx.commercecloud.management.cli.deployment.DeploymentFacade;
import com.sap.cx.commercecloud.management.cli.deployment.DeploymentStatus;
import com.sap.cx.commercecloud.management.cli.exception.ExitCodes;
import com.sap.cx.commercecloud.management.openapi.model.CreateDeploymentRequestDTO;
import com.sap.cx.commercecloud.management.openapi.model.CreateDeploymentResponseDTO;
import com.sap.cx.commercecloud.management.openapi.model.DeploymentDetailDTO;

import java.util.Collections;
import java.util.concurrent.Callable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import picocli.CommandLine;

@CommandLine.Command(name = "create", description = "Create a deployment and (optionally) wait for it to complete", defaultValueProvider = ConfigValueProvider.class)
@Component
public class DeploymentCreateCommand implements Callable<Integer> {

	@Autowired
	private DeploymentFacade deploymentFacade;

	@Autowired
	private ParameterValidator validator;

	@NotBlank(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
	@CommandLine.Option(names = { "--build-code" }, required = true, description = "Code of the build to be deployed.")
	private String buildCode;

	@NotBlank(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
	@CommandLine.Option(names = { "--environment-code" }, required = true, description = "The code of the environment to deploy.")
	private String environmentCode;

	/**
	 * The enum type lets picocli convert the option text to a constant, so text that matches no
	 * constant of the enum is rejected during parsing.
	 */
	@NotNull(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
	@CommandLine.Option(names = { "--database-update-mode" }, required = true, description = "Database update mode, possible values are 'NONE', 'UPDATE' or 'INITIALIZE'")
	private CreateDeploymentRequestDTO.DatabaseUpdateModeEnum databaseUpdateMode;

	@NotNull(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
	@CommandLine.Option(names = { "--strategy" }, required = true, description = "Database strategy, possible values are 'ROLLING_UPDATE' or 'RECREATE'")
	private CreateDeploymentRequestDTO.StrategyEnum strategy;

	@NotBlank(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
	@CommandLine.Option(names = { "--subscription-code" }, required = true, description = Descriptions.SUBSCRIPTION_CODE)
	private String subscriptionCode;

	/**
	 * A plain boolean flag that defaults to false, so waiting is the default behavior.
	 */
	@CommandLine.Option(names = "--no-wait", description = Descriptions.NO_WAIT)
	private boolean noWait;

	@Override
	public Integer call() throws Exception {
		validator.validateAndThrow(this);
		CreateDeploymentRequestDTO requestDTO = new CreateDeploymentRequestDTO();
		requestDTO.setDatabaseUpdateMode(databaseUpdateMode);
		requestDTO.setEnvironmentCode(environmentCode);
		requestDTO.setBuildCode(buildCode);
		requestDTO.setStrategy(strategy);
		CreateDeploymentResponseDTO createDeploymentResponseDTO = deploymentFacade.create(subscriptionCode, requestDTO);
		// The code assigned by the server identifies the new deployment in every following call.
		String deploymentCode = createDeploymentResponseDTO.getCode();
		// Stays false with --no-wait, so in that case the exit code depends only on the status
		// fetched right after creation.
		boolean hasFailedSteps = false;
		if (!noWait) {
			// waitCompletion returns true when the status is FAIL or UNDEPLOYED, a stage or step
			// failed, the wait limit of 7200000 ms (two hours) passed, or polling was interrupted.
			hasFailedSteps = deploymentFacade.waitCompletion(subscriptionCode, deploymentCode);
		}
		// Fetched again after waiting, so the table shows the final state instead of the state at
		// creation.
		DeploymentDetailDTO deploymentDetailDTO = deploymentFacade.get(subscriptionCode, deploymentCode);
		deploymentFacade.renderAsciiTable(Collections.singletonList(deploymentDetailDTO));

		String status = deploymentDetailDTO.getStatus();
		// A FAIL or UNDEPLOYED status fails the command even without waiting; after waiting, a
		// timeout or interruption also yields FAILURE through hasFailedSteps, even when the
		// fetched status is neither of these.
		if (DeploymentStatus.FAIL.equals(status) || DeploymentStatus.UNDEPLOYED.equals(status) || hasFailedSteps) {
			return ExitCodes.FAILURE;
		}
		return ExitCodes.OKAY;
	}
}
