/*
 * Checks how BuildLogsCommand reports file-system failures thrown by BuildFacade.downloadLogs.
 * Each case builds the command by hand, sets its injected fields by reflection, and expects call()
 * to return 2 with the errors printed.
 */
package com.sap.cx.commercecloud.management.cli.build.commands;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;

import com.sap.cx.commercecloud.management.cli.build.BuildFacade;
import com.sap.cx.commercecloud.management.cli.common.ParameterValidator;
import com.sap.cx.commercecloud.management.cli.common.RecordingConsoleWriter;

import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class BuildLogsCommandTest {

    /**
     * Builds a fresh command and writer for each exception, so each returned list holds only that
     * exception's lines.
     */
    private List<String> errorsFor(FileSystemException exception) throws Exception {
        BuildFacade facade = mock(BuildFacade.class);
        doThrow(exception).when(facade).downloadLogs(any(), any(), any());
        RecordingConsoleWriter consoleWriter = new RecordingConsoleWriter();
        BuildLogsCommand command = new BuildLogsCommand();
        // The names must match the command's private fields; ReflectionTestUtils fails when a
        // field is not found.
        ReflectionTestUtils.setField(command, "buildFacade", facade);
        ReflectionTestUtils.setField(command, "consoleWriter", consoleWriter);
        ReflectionTestUtils.setField(command, "validator", new ParameterValidator());
        ReflectionTestUtils.setField(command, "buildCode", "B1");
        ReflectionTestUtils.setField(command, "subscriptionCode", "S1");

        assertThat(command.call()).isEqualTo(2);
        return consoleWriter.errors;
    }

    @Test
    void fileSystemErrorsPrintAMessageAndExitTwo() throws Exception {
        // The first line depends on the exception type; a reason, when present, follows as a
        // second line, as with Permission denied below, while the third case expects only the
        // generic line.
        assertThat(errorsFor(new NoSuchFileException("/missing/logs.zip")))
                .containsExactly("File system error. Path does not exist.");
        assertThat(errorsFor(new AccessDeniedException("/root/logs.zip", null, "Permission denied")))
                .containsExactly("File system error. Access denied.", "Permission denied");
        assertThat(errorsFor(new FileSystemException("/full/logs.zip", null, "")))
                .containsExactly("File system error.");
    }
}
