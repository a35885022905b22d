/*
 * Unit tests for DeploymentFacade.waitCompletion with a mocked DeploymentApi. The facade polls
 * getDeployment until the deployment has started, then polls getDeploymentProgress, printing each
 * stage and step once it is done, along with rising percentages, and returns true when the wait
 * ends in failure. The cases cover a clean run, failed steps, stages and status, a finished run
 * with a stage still running, the wait limit and an interrupt. Each test has one writer, so
 * expected lists accumulate over the calls within a test.
 */
package com.sap.cx.commercecloud.management.cli.deployment;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.sap.cx.commercecloud.management.cli.common.RecordingConsoleWriter;
import com.sap.cx.commercecloud.management.openapi.api.DeploymentApi;
import com.sap.cx.commercecloud.management.openapi.model.DeploymentDetailDTO;
import com.sap.cx.commercecloud.management.openapi.model.DeploymentProgressDTO;
import com.sap.cx.commercecloud.management.openapi.model.DeploymentProgressStageDTO;
import com.sap.cx.commercecloud.management.openapi.model.DeploymentProgressStepDTO;

import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class DeploymentFacadeTest {

    private static final OffsetDateTime TIME = OffsetDateTime.parse("2026-01-01T10:00:00Z");

    private final DeploymentApi deploymentApi = mock(DeploymentApi.class);
    private final RecordingConsoleWriter consoleWriter = new RecordingConsoleWriter();
    private final DeploymentFacade facade = new DeploymentFacade(consoleWriter, deploymentApi);

    private static DeploymentProgressDTO progress(String status, int percentage, DeploymentProgressStageDTO... stages) {
        return new DeploymentProgressDTO().deploymentStatus(status).percentage(percentage).stages(List.of(stages));
    }

    /**
     * A stage gets an end time only when DONE, while every step carries one.
     */
    private static DeploymentProgressStageDTO stage(String type, String status, DeploymentProgressStepDTO... steps) {
        return new DeploymentProgressStageDTO().type(type).status(status).endTimestamp("DONE".equals(status) ? TIME : null)
                .steps(List.of(steps));
    }

    private static DeploymentProgressStepDTO step(String name, String status) {
        return new DeploymentProgressStepDTO().name(name).status(status).endTimestamp(TIME);
    }

    /**
     * Stubs the progress answers and runs the wait with the given poll interval, returning the
     * facade's result; each test stubs the deployment status itself.
     */
    private boolean waitFor(int pollInterval, DeploymentProgressDTO first, DeploymentProgressDTO... later) {
        when(deploymentApi.getDeploymentProgress("S1", "D1")).thenReturn(first, later);
        return facade.waitCompletion("S1", "D1", pollInterval);
    }

    @Test
    void printsEachFinishedStageAndStepOnce() {
        when(deploymentApi.getDeployment("S1", "D1")).thenReturn(new DeploymentDetailDTO().status("SCHEDULED"),
                new DeploymentDetailDTO().status("DEPLOYING"));

        // Stage A is RUNNING at first and not printed; at 50% A and its step a1 are printed; the
        // repeated 50% answer prints nothing; at 100% only B and b1 are new.
        boolean failed = waitFor(1,
                progress("DEPLOYING", 0, stage("A", "RUNNING", step("a1", "RUNNING"))),
                progress("DEPLOYING", 50, stage("A", "DONE", step("a1", "DONE")), stage("B", "RUNNING")),
                progress("DEPLOYING", 50, stage("A", "DONE", step("a1", "DONE")), stage("B", "RUNNING")),
                progress("DEPLOYED", 100, stage("A", "DONE", step("a1", "DONE")), stage("B", "DONE", step("b1", "DONE"))));

        // false means the wait did not end in failure; the last line is the completed message.
        assertThat(failed).isFalse();
        assertThat(consoleWriter.messages).containsExactly(
                "Waiting for the deployment with code 'D1' to start.",
                "Waiting for the deployment with code 'D1' to complete.",
                "> Stage 'A' finished at (2026-01-01T10:00Z).",
                "  > Step 'a1' finished at (2026-01-01T10:00Z).",
                "Progress : 50%",
                "> Stage 'B' finished at (2026-01-01T10:00Z).",
                "  > Step 'b1' finished at (2026-01-01T10:00Z).",
                "Progress : 100%",
                "This deployment with code 'D1' has completed, see deployment log for details");
    }

    @Test
    void failedStagesStepsAndUndeployedStatusEndTheWaitAsFailed() {
        when(deploymentApi.getDeployment("S1", "D1")).thenReturn(new DeploymentDetailDTO().status("DEPLOYING"));

        // A failed step inside a DONE stage adds the indented step error, not a stage error,
        // before the failed message.
        assertThat(waitFor(1, progress("DEPLOYING", 50, stage("A", "DONE", step("a1", "FAIL"))))).isTrue();
        assertThat(waitFor(1, progress("DEPLOYING", 50, stage("B", "FAIL")))).isTrue();
        // A status of UNDEPLOYED at 100% counts as failure with no stage lines.
        assertThat(waitFor(1, progress("UNDEPLOYED", 100))).isTrue();

        String failed = "This deployment with code 'D1' has failed, see deployment log for details.";
        // Errors accumulate over the three waits: each failure adds its own line, if any, then the
        // shared failed message.
        assertThat(consoleWriter.errors).containsExactly("  > Step 'a1' has failed.", failed, "> Stage 'B' has failed.", failed, failed);
    }

    @Test
    void fullProgressWithAStageStillRunningIsNotAFailure() {
        when(deploymentApi.getDeployment("S1", "D1")).thenReturn(new DeploymentDetailDTO().status("DEPLOYING"));

        // 100% with a stage still RUNNING returns false but still prints an error line.
        assertThat(waitFor(1, progress("DEPLOYING", 100, stage("A", "RUNNING")))).isFalse();
        assertThat(consoleWriter.errors).containsExactly(
                "This deployment with code 'D1' has completed but with stages still running, see deployment log for details.");
    }

    @Test
    void stopsAtTheWaitLimit() {
        when(deploymentApi.getDeployment("S1", "D1")).thenReturn(new DeploymentDetailDTO().status("DEPLOYING"));

        // As in the build wait, the interval is one past 7200 × 1000 and the message names 7200s;
        // reaching the limit counts as failure.
        assertThat(waitFor(7_200_001, progress("DEPLOYING", 50))).isTrue();
        assertThat(consoleWriter.errors).containsExactly(
                "This deployment with code 'D1' has not completed in 7200s, see deployment log for details.");
    }

    @Test
    void anInterruptStopsBothWaitLoopsAtTheirFirstSleep() {
        when(deploymentApi.getDeployment("S1", "D1")).thenReturn(new DeploymentDetailDTO().status("SCHEDULED"),
                new DeploymentDetailDTO().status("SCHEDULED"), new DeploymentDetailDTO().status("DEPLOYING"));
        // As in the build test, the set flag stops the status loop at its first sleep after one
        // SCHEDULED answer and the progress loop at its first sleep; the wait is reported as
        // failed.
        Thread.currentThread().interrupt();
        try {
            assertThat(waitFor(3_600_000, progress("DEPLOYING", 50))).isTrue();
        } finally {
            // Checks the flag was left set and clears it, so it does not carry into later tests.
            assertThat(Thread.interrupted()).isTrue();
        }

        verify(deploymentApi).getDeployment("S1", "D1");
        verify(deploymentApi).getDeploymentProgress("S1", "D1");
        assertThat(consoleWriter.errors).containsExactly("Status polling is interrupted.", "Progress polling is interrupted.");
    }
}
