package com.sap.cx.commercecloud.management.cli.common;

import java.io.PrintStream;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

/**
 * Writes the program's own output as plain lines: messages to standard output, errors to standard
 * error. The stream is looked up on each line, so a replaced System.out or System.err is followed.
 */
@Component
public class ConsoleWriter {

    private final Channel out = new Channel(() -> System.out);
    private final Channel err = new Channel(() -> System.err);

    public Channel getOut() {
        return out;
    }

    public void printMessage(String message) {
        out.info(message);
    }

    public void printError(String message) {
        err.info(message);
    }

    /**
     * One output stream of the console.
     */
    public static final class Channel {

        private final Supplier<PrintStream> stream;

        private Channel(Supplier<PrintStream> stream) {
            this.stream = stream;
        }

        public void info(String message) {
            stream.get().println(message);
        }
    }
}
