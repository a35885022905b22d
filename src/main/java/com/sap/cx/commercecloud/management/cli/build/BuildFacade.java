/*
 * Wraps the build API for the build commands: creating, listing and fetching builds, saving a
 * build's log archive to disk, rendering builds as an ASCII table, and blocking until a build
 * finishes. Waiting runs in two phases. waitForStart polls the status until it leaves UNKNOWN or
 * SCHEDULED. The progress loop then prints newly started tasks and percentage gains until success,
 * a reported failure, the wait limit or an interrupt. No state is kept between calls.
 */
package com.sap.cx.commercecloud.management.cli.build;

import com.sap.cx.commercecloud.management.cli.common.AsciiTable;
import com.sap.cx.commercecloud.management.cli.common.ConsoleWriter;
import com.sap.cx.commercecloud.management.openapi.api.BuildApi;
import com.sap.cx.commercecloud.management.openapi.model.BuildDetailDTO;
import com.sap.cx.commercecloud.management.openapi.model.BuildDetailsDTO;
import com.sap.cx.commercecloud.management.openapi.model.BuildProgressDTO;
import com.sap.cx.commercecloud.management.openapi.model.CreateBuildRequestDTO;
import com.sap.cx.commercecloud.management.openapi.model.CreateBuildResponseDTO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;

@Component
public class BuildFacade {

    public final static String DEFAULT_LOGS_FILE_NAME = "build-logs.zip";
    /**
     * Milliseconds slept between polls in both waiting phases.
     */
    private final static int DEFAULT_POLL_INTERVAL = 4200;
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Progress-phase limit in milliseconds, which is 7200 seconds. With the default interval, the
     * 1715th progress poll is the first where the counted wait (1715 × 4200 = 7,203,000) exceeds
     * it.
     */
    private static final int DEFAULT_WAIT_LIMIT = 7200000;

    private final BuildApi buildApi;
    private final ConsoleWriter consoleWriter;

    @Autowired
    public BuildFacade(ConsoleWriter consoleWriter, BuildApi buildApi) {
        this.consoleWriter = consoleWriter;
        this.buildApi = buildApi;
    }

    public CreateBuildResponseDTO create(String subscriptionCode, CreateBuildRequestDTO createBuildRequestDTO) throws RestClientException {
        return buildApi.createBuild(subscriptionCode, createBuildRequestDTO);
    }

    public List<BuildDetailDTO> getList(String subscriptionCode) throws RestClientException {
        // Passes null for the four remaining parameters and returns the response's value list as
        // is.
        BuildDetailsDTO response = buildApi.getBuilds(subscriptionCode, null, null, null, null);
        return response.getValue();
    }

    public BuildDetailDTO get(String subscriptionCode, String buildCode) throws RestClientException {
        return buildApi.getBuild(subscriptionCode, buildCode);
    }

    public void downloadLogs(String subscriptionCode, String buildCode, @Nullable Path filePath) throws RestClientException, IOException {
        // A null path means build-logs.zip in the working directory.
        Path targetPath = filePath != null ? filePath : getDefaultLogsFilePath();
        try {
            Files.copy(buildApi.getBuildLogs(subscriptionCode, buildCode).getInputStream(),
                    targetPath,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            // REPLACE_EXISTING may already have overwritten an existing file, so a failed copy
            // deletes whatever is at the target and then rethrows for the caller to report.
            Files.deleteIfExists(targetPath);
            throw exception;
        }
        consoleWriter.printMessage("Logs file is saved to " + targetPath);
    }

    public void waitCompletion(String subscriptionCode, String buildCode) throws RestClientException{
        waitCompletion(subscriptionCode, buildCode, DEFAULT_POLL_INTERVAL);
    }

    /**
     * Returns normally on success, on a reported error, on FAIL or DELETED, on timeout and on interruption, so
     * callers must fetch the status themselves.
     */
    public void waitCompletion(String subscriptionCode, String buildCode, int pollInterval) throws RestClientException {
        // If the start phase was interrupted, the restored interrupt flag makes the first sleep
        // below throw at once, so the loop ends after one progress poll.
        waitForStart(subscriptionCode, buildCode, pollInterval);

        BuildProgressDTO previousProgress = null;
        consoleWriter.printMessage("Waiting for the build with code '" + buildCode + "' to complete.");
        // Sums poll intervals only, so time spent in requests and in the start phase is not
        // counted against the limit.
        int waitTime = 0;
        while (true){
            BuildProgressDTO currentProgress = buildApi.getBuildProgress(subscriptionCode, buildCode);

            // Started tasks are printed by position. With 2 tasks seen last time and 5 now, the
            // first 2 are skipped and tasks 3 to 5 are printed, which assumes new tasks are only
            // appended.
            int previousNumOfStartedTasks = previousProgress == null ? 0 : previousProgress.getStartedTasks().size();

            if (currentProgress.getStartedTasks().size() > previousNumOfStartedTasks) {
                currentProgress.getStartedTasks()
                        .stream()
                        .skip(previousNumOfStartedTasks)
                        .forEach(startedTaskDTO -> consoleWriter.printMessage("> Task '"+
                                startedTaskDTO.getName()+" ("+ startedTaskDTO.getTask() +
                                ")' started at '" + startedTaskDTO.getStartTimestamp().toString() + "'")
                        );
            }

            // Percentages are compared as integers, so 42.1 followed by 42.9 prints nothing while
            // 43.0 prints; the first poll always prints.
            if (previousProgress == null
                    || (previousProgress.getPercentage().intValue() < currentProgress.getPercentage().intValue())){
                consoleWriter.printMessage("Progress: " + currentProgress.getPercentage() + "%");
            }

            waitTime += pollInterval;

            // Errors and the timeout are checked before SUCCESS, so a reported error message ends
            // the wait even when the status reads SUCCESS.
            if (checkError(currentProgress, waitTime)) {
                return;
            }

            if (BuildStatus.SUCCESS.equals(currentProgress.getBuildStatus())){
                return;
            }
            previousProgress = currentProgress;

            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
                consoleWriter.printError("Progress polling is interrupted.");
                // Restores the interrupt flag for the caller and stops waiting.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void renderAsciiTable(Iterable<BuildDetailDTO> buildDetailDTOS) {
        List<String> headerRow = Arrays.asList(
                "CODE",
                "NAME",
                "BRANCH",
                "STATUS",
                "APP. CODE",
                "APP. DEF. VERSION",
                "CREATED BY",
                "START TIME",
                "END TIME",
                "BUILD VERSION"
        );
        // The column count comes from the header, so each data row must supply values in the same
        // ten positions.
        AsciiTable asciiTable = new AsciiTable(headerRow.size());
        asciiTable.addRow(headerRow);

        // Each build becomes one row in header order; values are passed as objects, leaving their
        // formatting to AsciiTable.
        buildDetailDTOS.forEach(build -> {
            List<Object> rowList = Stream.of(
                    build.getCode(),
                    build.getName(),
                    build.getBranch(),
                    build.getStatus(),
                    build.getApplicationCode(),
                    build.getApplicationDefinitionVersion(),
                    build.getCreatedBy(),
                    build.getBuildStartTimestamp(),
                    build.getBuildEndTimestamp(),
                    build.getBuildVersion()
            ).collect(Collectors.toList());
            asciiTable.addRow(rowList);
        });

        consoleWriter.printMessage(asciiTable.toString());
    }

    public Path getDefaultLogsFilePath() {
        // Resolved against the JVM working directory, so the default location depends on where the
        // CLI is started.
        return Paths.get(System.getProperty("user.dir"), DEFAULT_LOGS_FILE_NAME);
    }

    private void waitForStart(String subscriptionCode, String buildCode, int pollInterval) throws RestClientException {
        String previousStatus = null;
        while (true) {
            // Fetches the full build details each round only to read the status.
            String currentStatus = get(subscriptionCode, buildCode).getStatus();

            // Any status other than UNKNOWN or SCHEDULED ends this phase, including BUILDING,
            // SUCCESS, FAIL, DELETED or an unlisted value; the progress loop then deals with it.
            if (!BuildStatus.UNKNOWN.equals(currentStatus) && !BuildStatus.SCHEDULED.equals(currentStatus)) {
                return;
            }

            // previousStatus only tells whether this is the first round, so the waiting message is
            // printed once.
            if (previousStatus == null) {
                consoleWriter.printMessage("Waiting for the build with code '" + buildCode + "' to start.");
            }
            previousStatus = currentStatus;

            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
                consoleWriter.printError("Status polling is interrupted.");
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Returns true when the wait must stop for failure or timeout, after printing the reason;
     * returns false to keep polling.
     */
    private boolean checkError(BuildProgressDTO currentProgress, int waitTime) {
        if (currentProgress.getErrorMessage() != null) {
            consoleWriter.printError("Build has failed with an error:" + LINE_SEPARATOR + currentProgress.getErrorMessage());
            return true;
        }

        String buildStatus = currentProgress.getBuildStatus();
        if (BuildStatus.DELETED.equals(buildStatus) || BuildStatus.FAIL.equals(buildStatus)) {
            consoleWriter.printError("Build has failed with the status " + buildStatus);
            return true;
        }

        // The comparison is strictly greater, so reaching exactly the limit still allows another
        // poll.
        if (waitTime > DEFAULT_WAIT_LIMIT) {
            consoleWriter.printError("Build has not completed in "+DEFAULT_WAIT_LIMIT/1000+" seconds, canceling the wait.");
            return true;
        }

        return false;
    }
}
