/*
 * Unit tests for BuildFacade.waitCompletion with a mocked BuildApi and a RecordingConsoleWriter.
 * The facade first polls getBuild while the build is SCHEDULED, then polls getBuildProgress,
 * printing new task starts and rising percentages, and stops on success, an error message, a
 * failed status, the wait limit or an interrupt. Mockito repeats the last stubbed answer, so each
 * sequence ends on its final state.
 */
package com.sap.cx.commercecloud.management.cli.build;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.sap.cx.commercecloud.management.cli.common.RecordingConsoleWriter;
import com.sap.cx.commercecloud.management.openapi.api.BuildApi;
import com.sap.cx.commercecloud.management.openapi.model.BuildDetailDTO;
import com.sap.cx.commercecloud.management.openapi.model.BuildProgressDTO;
import com.sap.cx.commercecloud.management.openapi.model.BuildProgressStartedTaskDTO;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class BuildFacadeTest {

    private static final OffsetDateTime TIME = OffsetDateTime.parse("2026-01-01T10:00:00Z");

    private final BuildApi buildApi = mock(BuildApi.class);
    private final RecordingConsoleWriter consoleWriter = new RecordingConsoleWriter();
    private final BuildFacade facade = new BuildFacade(consoleWriter, buildApi);

    /**
     * Builds a progress answer whose started tasks carry the given name, the lowercased name as
     * task, and one fixed start time.
     */
    private static BuildProgressDTO progress(String status, int percentage, String... tasks) {
        return new BuildProgressDTO().buildStatus(status).percentage(percentage).startedTasks(Arrays.stream(tasks)
                .map(task -> new BuildProgressStartedTaskDTO().name(task).task(task.toLowerCase()).startTimestamp(TIME))
                .collect(Collectors.toList()));
    }

    /**
     * Status is always BUILDING, so the start wait passes on the first poll and the progress
     * answers decide the outcome.
     */
    private void building(BuildProgressDTO first, BuildProgressDTO... later) {
        when(buildApi.getBuild("S1", "B1")).thenReturn(new BuildDetailDTO().status(BuildStatus.BUILDING));
        when(buildApi.getBuildProgress("S1", "B1")).thenReturn(first, later);
    }

    @Test
    void printsEachStartedTaskOnceAndProgressOnlyWhenItRises() {
        when(buildApi.getBuild("S1", "B1")).thenReturn(new BuildDetailDTO().status(BuildStatus.SCHEDULED),
                new BuildDetailDTO().status(BuildStatus.BUILDING));
        // The second answer repeats 10% with the same task, so neither the task nor the percentage
        // is printed again; a poll interval of 1 keeps the sleeps short.
        when(buildApi.getBuildProgress("S1", "B1")).thenReturn(progress("BUILDING", 10, "Compile"), progress("BUILDING", 10, "Compile"),
                progress("BUILDING", 60, "Compile", "Test"), progress("SUCCESS", 100, "Compile", "Test"));

        facade.waitCompletion("S1", "B1", 1);

        assertThat(consoleWriter.messages).containsExactly(
                "Waiting for the build with code 'B1' to start.",
                "Waiting for the build with code 'B1' to complete.",
                "> Task 'Compile (compile)' started at '2026-01-01T10:00Z'",
                "Progress: 10%",
                "> Task 'Test (test)' started at '2026-01-01T10:00Z'",
                "Progress: 60%",
                "Progress: 100%");
        assertThat(consoleWriter.errors).isEmpty();
    }

    @Test
    void stopsOnAnErrorMessageOrAFailedStatus() {
        // Both waits share one writer, so the expected errors list both outcomes in order; an
        // errorMessage ends the wait even while the status is still BUILDING.
        building(progress("BUILDING", 10).errorMessage("Branch not found"));
        facade.waitCompletion("S1", "B1", 1);

        // BuildStatus.DELETED is passed as the progress status string and is named in the error.
        building(progress(BuildStatus.DELETED, 10));
        facade.waitCompletion("S1", "B1", 1);

        assertThat(consoleWriter.errors).containsExactly(
                "Build has failed with an error:" + System.lineSeparator() + "Branch not found",
                "Build has failed with the status DELETED");
    }

    @Test
    void stopsAtTheWaitLimit() {
        building(progress("BUILDING", 50));

        // The expected message names 7200 seconds and the interval is one past 7200 × 1000; the
        // test only ends quickly if the facade stops before sleeping that interval.
        facade.waitCompletion("S1", "B1", 7_200_001);

        assertThat(consoleWriter.errors).containsExactly("Build has not completed in 7200 seconds, canceling the wait.");
    }

    @Test
    void anInterruptStopsBothWaitLoopsAtTheirFirstSleep() {
        when(buildApi.getBuild("S1", "B1")).thenReturn(new BuildDetailDTO().status(BuildStatus.SCHEDULED),
                new BuildDetailDTO().status(BuildStatus.SCHEDULED), new BuildDetailDTO().status(BuildStatus.BUILDING));
        when(buildApi.getBuildProgress("S1", "B1")).thenReturn(progress("BUILDING", 50));
        // With the flag already set, the status loop's first sleep throws at once; the progress
        // loop also stops at its first sleep, which needs the facade to set the flag again after
        // catching the interrupt.
        Thread.currentThread().interrupt();
        try {
            facade.waitCompletion("S1", "B1", 3_600_000);
        } finally {
            // Thread.interrupted() both checks that the flag was left set and clears it, so later
            // tests on this thread do not start interrupted.
            assertThat(Thread.interrupted()).isTrue();
        }

        // Each API was called exactly once: one status poll and one progress poll before each loop
        // stopped.
        verify(buildApi).getBuild("S1", "B1");
        verify(buildApi).getBuildProgress("S1", "B1");
        assertThat(consoleWriter.errors).containsExactly("Status polling is interrupted.", "Progress polling is interrupted.");
    }
}
