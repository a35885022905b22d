package com.sap.cx.commercecloud.management.cli.deployment;

import com.sap.cx.commercecloud.management.cli.common.AsciiTable;
import com.sap.cx.commercecloud.management.cli.common.ConsoleWriter;
import com.sap.cx.commercecloud.management.openapi.api.DeploymentApi;
import com.sap.cx.commercecloud.management.openapi.model.CreateDeploymentRequestDTO;
import com.sap.cx.commercecloud.management.openapi.model.CreateDeploymentResponseDTO;
import com.sap.cx.commercecloud.management.openapi.model.DeploymentCancellationOptionsDetailDTO;
import com.sap.cx.commercecloud.management.openapi.model.DeploymentCancellationRequestDTO;
import com.sap.cx.commercecloud.management.openapi.model.DeploymentDetailDTO;
import com.sap.cx.commercecloud.management.openapi.model.DeploymentDetailsDTO;
import com.sap.cx.commercecloud.management.openapi.model.DeploymentProgressDTO;
import com.sap.cx.commercecloud.management.openapi.model.DeploymentProgressStageDTO;
import com.sap.cx.commercecloud.management.openapi.model.DeploymentProgressStepDTO;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;

/**
 * Facade for the deployment domain, provides access to public operations of the
 * deployment resource.
 */
@Component
public class DeploymentFacade {

	private static final String DEPLOYMENT_WITH_CODE = "This deployment with code '";
	private static final int HUNDRED_PERCENT = 100;
	/**
	 * Milliseconds between polls in both wait loops when the caller gives no interval.
	 */
	private static final int DEFAULT_POLL_INTERVAL = 4200;
	/**
	 * Limit in milliseconds on the summed poll intervals, which is two hours. Time spent inside
	 * the API calls is not counted.
	 */
	private static final int DEFAULT_WAIT_LIMIT = 7200000;

	private final DeploymentApi deploymentApi;
	private final ConsoleWriter consoleWriter;

	@Autowired
	public DeploymentFacade(ConsoleWriter consoleWriter, DeploymentApi deploymentApi) {
		this.consoleWriter = consoleWriter;
		this.deploymentApi = deploymentApi;
	}

	/**
	 * Creates a new deployment.
	 *
	 * @param subscriptionCode the subscription to incorporate the deployment to
	 * @param dto              the creation request dto
	 * @throws RestClientException
	 */
	public CreateDeploymentResponseDTO create(String subscriptionCode, CreateDeploymentRequestDTO dto)
			throws RestClientException {
		return deploymentApi.createDeployment(subscriptionCode, dto);
	}

	/**
	 * Gets a list of deployments, optionally filtered by buildCode.
	 * 
	 * @param subscriptionCode the subscription to incorporate the deployment to
	 * @param buildCode        the buildCode based on which we filter the deployments
	 * @throws RestClientException
	 */
	public List<DeploymentDetailDTO> getList(String subscriptionCode, String buildCode) throws RestClientException {
		// buildCode may be null, which the list command passes when no --build-code option is
		// given.
		DeploymentDetailsDTO response = deploymentApi.getDeployments(subscriptionCode, buildCode, null, null, null, null,
				null, null);
		return response.getValue();
	}

	/**
	 * Gets deployment details of a deployment.
	 *
	 * @param subscriptionCode the subscription code
	 * @param deploymentCode   the deployment resource code
	 * @throws RestClientException
	 */
	public DeploymentDetailDTO get(String subscriptionCode, String deploymentCode) throws RestClientException {
		return deploymentApi.getDeployment(subscriptionCode, deploymentCode);
	}

	/**
	 * Gets the progress details from the stages and steps of the deployment.
	 * 
	 * @param subscriptionCode the subscription code
	 * @param deploymentCode   the deployment resource code
	 * @throws RestClientException
	 */

	public boolean waitCompletion(String subscriptionCode, String deploymentCode) throws RestClientException {
		return waitCompletion(subscriptionCode, deploymentCode, DEFAULT_POLL_INTERVAL);
	}

	/**
	 * @param pollInterval optional parameter for specifying in mili seconds how
	 *                     often status checks should be performed, if not specified
	 *                     the CLI's default value is used.
	 * @return true if deployment has failed
	 * @throws RestClientException
	 */
	public boolean waitCompletion(String subscriptionCode, String deploymentCode, int pollInterval)
			throws RestClientException {
		// Blocks while the status is SCHEDULED. That loop has no time limit, so the wait limit
		// below only counts time after the start.
		waitForStart(subscriptionCode, deploymentCode, pollInterval);
		// Null until the first poll below 100% is recorded. After that it holds the stages already
		// printed and the last percentage seen.
		DeploymentProgressDTO previousProgress = null;
		consoleWriter.printMessage("Waiting for the deployment with code '" + deploymentCode + "' to complete.");
		// Kept in an array so the lambdas in printStage and printStep can set it. Once any stage
		// or step reports FAIL, the next checkIfFailed returns true.
		boolean[] failed = { false };
		int waitTime = 0;
		while (!failed[0]) {
			DeploymentProgressDTO currentProgress = deploymentApi.getDeploymentProgress(subscriptionCode,
					deploymentCode);

			// Printed stages are tracked only by count, so stages must arrive in a stable order
			// and finish in that order. A stage that is neither DONE nor FAIL is not counted and
			// is looked at again on the next poll. On the first poll a fresh DTO with no stages is
			// used, so nothing is skipped.
			DeploymentProgressDTO tmpProgress = previousProgress == null ? new DeploymentProgressDTO()
					: previousProgress;
			// skip already printed stages and step of those stages
			currentProgress.getStages().stream().skip(countPrintedStages(tmpProgress))
					.forEach(stage -> printStage(stage, tmpProgress, failed));

			// Zero is never printed. Other values are printed only when they rise above the last
			// recorded one.
			int currentPercentage = currentProgress.getPercentage();
			if (currentPercentage != 0) {
				if (previousProgress == null || previousProgress.getPercentage() < currentPercentage) {
					// print the overall progress
					consoleWriter.printMessage("Progress : " + currentPercentage + "%");
				}
			}
			String status = currentProgress.getDeploymentStatus();
			// Checked before the 100% test, so a FAIL or UNDEPLOYED status, or a failed stage or
			// step seen in this poll, wins over a full percentage.
			if (checkIfFailed(status, failed, deploymentCode)) {
				return true;
			} else if (currentPercentage >= HUNDRED_PERCENT) {
				// report whether any stage is still running
				checkIfAllStagesDone(currentProgress, deploymentCode);
				return false;
			} else {
				// Only reached below 100%. The percentage and the printed stages carry over to the
				// next poll.
				tmpProgress.setPercentage(currentPercentage);
				previousProgress = tmpProgress;
			}
			// Counts only sleep time. With the default 4200 ms interval, the 1715th poll reaches
			// 7,203,000 ms, which is over the limit, and the method then returns true as it does
			// on failure.
			waitTime += pollInterval;
			if (passWaitLimit(waitTime, deploymentCode)) {
				return true;
			}
			try {
				Thread.sleep(pollInterval);
			} catch (InterruptedException e) {
				consoleWriter.printError("Progress polling is interrupted.");
				// Set interrupt flag
				Thread.currentThread().interrupt();
				return true;
			}
		}
		return failed[0];
	}

	/**
	 * Generate ascii table for the deployments object.
	 *
	 * @param deploymentDetailDTOS a list of deployment objects
	 */

	public void renderAsciiTable(Iterable<DeploymentDetailDTO> deploymentDetailDTOS) {
		// Header and row values must stay in the same order. Both have 16 entries.
		List<String> headerRow = Arrays.asList("CODE", "CREATED BY", "CREATED TIME", "BUILD CODE", "ENV. CODE",
				"UPDATE MODE", "STRATEGY", "SCHEDULED TIME", "DEPLOYED TIME", "FAILED TIME", "UNDEPLOYED TIME", "STATUS",
				"CANCELED BY", "CANCELED TIME", "CANCEL FINISHED TIME", "CANCEL FAILED");
		// The column count comes from the header, so adding a column needs both a header and a row
		// value.
		AsciiTable asciiTable = new AsciiTable(headerRow.size());
		asciiTable.addRow(headerRow);
		deploymentDetailDTOS.forEach(deploy -> {
			// Strings, timestamps, enums and the Boolean share one row.
			// Null fields stay as null elements.
			List<Object> rowList = Stream
					.of(deploy.getCode(), deploy.getCreatedBy(), deploy.getCreatedTimestamp(),
							deploy.getBuildCode(), deploy.getEnvironmentCode(), deploy.getDatabaseUpdateMode(),
							deploy.getStrategy(), deploy.getScheduledTimestamp(), deploy.getDeployedTimestamp(),
							deploy.getFailedTimestamp(), deploy.getUndeployedTimestamp(), deploy.getStatus(),
							deploy.getCanceledBy(), deploy.getCanceledTimestamp(),
							deploy.getCancellationFinishedTimestamp(), deploy.getCancellationFailed())
					.collect(Collectors.toList());
			asciiTable.addRow(rowList);
		});
		consoleWriter.printMessage(asciiTable.toString());
	}

	/**
	 * Cancel a deployment. Optionally rollback the database.
	 *
	 * @param subscriptionCode the subscription code.
	 * @param deploymentCode   the deployment resource code
	 * @param rollbackDatabase a boolean value indicating whether to rollback the
	 *                         database.
	 */
	public void cancel(String subscriptionCode, String deploymentCode, Boolean rollbackDatabase)
			throws RestClientException {
		// rollbackDatabase is sent as given. The cancel command makes it required and non-null.
		DeploymentCancellationRequestDTO requestDTO = new DeploymentCancellationRequestDTO();
		requestDTO.setRollbackDatabase(rollbackDatabase);
		deploymentApi.createDeploymentCancellation(subscriptionCode, deploymentCode, requestDTO);
		// Printed only when the request returned without an exception.
		consoleWriter.printMessage("The deployment with code '" + deploymentCode + "' has been cancelled.");
	}

	/**
	 * Get cancellation options of a deployment.
	 *
	 * @param subscriptionCode the subscription code.
	 * @param deploymentCode   the deployment resource code
	 * @return the cancellation options
	 */
	public DeploymentCancellationOptionsDetailDTO getCancelOptions(String subscriptionCode, String deploymentCode)
			throws RestClientException {
		return deploymentApi.getDeploymentCancellationOptions(subscriptionCode, deploymentCode);
	}

	/**
	 * Generate ascii table for cancellation options.
	 *
	 * @param options list of cancellation option entities
	 */

	public void renderTableForCancellationOptions(Iterable<DeploymentCancellationOptionsDetailDTO> options) {
		// One column, with one row per options object.
		List<String> headerRow = Arrays.asList("DATABASE-ROLLBACK-RESTORE-TIMESTAMP");
		AsciiTable asciiTable = new AsciiTable(headerRow.size());
		asciiTable.addRow(headerRow);
		options.forEach(option -> {
			List<Object> rowList = Stream.of(option.getDatabaseRollbackRestoreTimestamp())
					.collect(Collectors.toList());
			asciiTable.addRow(rowList);
		});
		consoleWriter.printMessage(asciiTable.toString());
	}

	/**
	 * wait the deployment to start running, log SCHEDULED status
	 *
	 * @param subscriptionCode the subscription code
	 * @param deploymentCode   the deployment resource code
	 * @param pollInterval     optional parameter for specifying in mili seconds how
	 *                         often status checks should be performed, if not
	 *                         specified the CLI's default value is used.
	 */

	private void waitForStart(String subscriptionCode, String deploymentCode, int pollInterval)
			throws RestClientException {
		// Null until the first SCHEDULED poll, so the waiting message is printed once.
		String previousStatus = null;
		// Loops as long as the status is SCHEDULED. Any other status, including null, ends the
		// loop at once.
		while (true) {
			String currentStatus = get(subscriptionCode, deploymentCode).getStatus();
			if (!DeploymentStatus.SCHEDULED.equals(currentStatus)) {
				break;
			}
			if (previousStatus == null) {
				consoleWriter.printMessage("Waiting for the deployment with code '" + deploymentCode + "' to start.");
			}
			previousStatus = currentStatus;

			try {
				Thread.sleep(pollInterval);
			} catch (InterruptedException e) {
				consoleWriter.printError("Status polling is interrupted.");
				// Set interrupt flag
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Returns long because Stream.skip takes a long. Null stages count as none printed.
	 */
	private long countPrintedStages(DeploymentProgressDTO previousProgress) {
		return previousProgress.getStages() == null ? 0 : previousProgress.getStages().size();
	}

	/**
	 * Prints a stage and its steps only once the stage is DONE with an end time, or is FAIL. It
	 * then records the stage in tmpProgress so later polls skip it.
	 */
	private void printStage(DeploymentProgressStageDTO stage, DeploymentProgressDTO tmpProgress,
			boolean... failed) {
		// A null stage list is replaced by a new list, which setStages then stores.
		List<DeploymentProgressStageDTO> stageList = tmpProgress.getStages() == null ? new ArrayList<>()
				: tmpProgress.getStages();

		OffsetDateTime endTime = stage.getEndTimestamp();
		if ("DONE".equals(stage.getStatus()) && endTime != null) {
			consoleWriter.printMessage("> Stage '" + stage.getType() + "' finished at (" + endTime + ").");
			stage.getSteps().stream().forEach(stepDTO -> printStep(stepDTO, failed));
			stageList.add(stage);
		}
		if (DeploymentStatus.FAIL.equals(stage.getStatus())) {
			consoleWriter.printError("> Stage '" + stage.getType() + "' has failed.");
			stage.getSteps().stream().forEach(stepDTO -> printStep(stepDTO, failed));
			stageList.add(stage);
			failed[0] = true;
		}
		tmpProgress.setStages(stageList);
	}
	


	/**
	 * A FAIL step sets the failed flag even inside a DONE stage, so the deployment is reported as
	 * failed.
	 */
	private void printStep(DeploymentProgressStepDTO stepDTO, boolean... failed) {
		String stepStatus = stepDTO.getStatus();
		OffsetDateTime endTime = stepDTO.getEndTimestamp();

		if (DeploymentStatus.FAIL.equals(stepDTO.getStatus())) {
			consoleWriter.printError("  > Step '" + stepDTO.getName() + "' has failed.");
			failed[0] = true;
		}
		// A DONE step without an end time is not printed.
		if ("DONE".equals(stepStatus) && endTime != null) {
			consoleWriter.printMessage("  > Step '" + stepDTO.getName() + "' finished at (" + endTime + ").");
		}

	}

	/**
	 * Called only once progress reaches 100%. A RUNNING stage turns the final message into an
	 * error but does not change the result.
	 */
	private void checkIfAllStagesDone(DeploymentProgressDTO currentProgress, String deploymentCode) {
		boolean[] stillRunning = { false };
		currentProgress.getStages().stream().forEach(stage -> {
			if ("RUNNING".equals(stage.getStatus())) {
				stillRunning[0] = true;
			}
		});
		if (!stillRunning[0]) {
			consoleWriter.printMessage(
					DEPLOYMENT_WITH_CODE + deploymentCode + "' has completed, see deployment log for details");
		}else {
			consoleWriter.printError(
							DEPLOYMENT_WITH_CODE + deploymentCode + "' has completed but with stages still running, see deployment log for details.");
		}
	}

	/**
	 * The test is strictly greater, so a total exactly at the limit still allows another poll. The
	 * seconds in the message are rounded down.
	 */
	private boolean passWaitLimit(int waitTime, String deploymentCode) {
		if (waitTime > DEFAULT_WAIT_LIMIT) {
			consoleWriter.printError(DEPLOYMENT_WITH_CODE + deploymentCode + "' has not completed in "
					+ (waitTime / 1000) + "s, see deployment log for details.");

			return true;
		}
		return false;
	}

	/**
	 * UNDEPLOYED counts as failure, the same rule DeploymentCreateCommand uses for its exit code.
	 */
	private boolean checkIfFailed(String status, boolean[] failed, String deploymentCode) {
		if (DeploymentStatus.FAIL.equals(status) || DeploymentStatus.UNDEPLOYED.equals(status) || failed[0]) {
			consoleWriter
					.printError(DEPLOYMENT_WITH_CODE + deploymentCode + "' has failed, see deployment log for details.");
			return true;
		}
		return false;
	}
}
