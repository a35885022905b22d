/*
 * Checks AsciiTable's column layout and its argument checks.
 */
package com.sap.cx.commercecloud.management.cli.common;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class AsciiTableTest {

    @Test
    void padsEachColumnButTheLastToItsWidestCell() {
        AsciiTable table = new AsciiTable(List.of("A", "LONG HEADER", "C"));
        table.addRow(Arrays.asList("wide cell", null, "x"));

        // A is padded to the width of wide cell (9) plus two, giving 10 spaces; the null cell
        // becomes 11 spaces under LONG HEADER plus the gap; the last column gets no padding. A
        // table without header or rows prints nothing.
        assertThat(table.toString()).isEqualTo(String.format(
                "A          LONG HEADER  C%n"
                        + "wide cell               x%n"));
        assertThat(new AsciiTable(2).toString()).isEmpty();
    }

    @Test
    void rejectsARowWithAnotherColumnCount() {
        // A row must have exactly as many cells as the table has columns, and a negative column
        // count is refused at construction.
        AsciiTable table = new AsciiTable(2);
        assertThatThrownBy(() -> table.addRow(List.of("only one")))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage("Row must have 2 columns.");
        assertThatThrownBy(() -> new AsciiTable(-1)).isInstanceOf(IllegalArgumentException.class);
    }
}
