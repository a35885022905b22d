/*
 * Formats rows of values as left-aligned text columns for console output. Each row added through
 * addRow is turned into strings, and the table keeps the widest length seen in each column.
 * toString then pads every cell except the last in a row to that width plus two spaces, and ends
 * each row with the platform line separator. Widths only grow as rows are added, so the output
 * lines up across all rows added before the call.
 */
package com.sap.cx.commercecloud.management.cli.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class AsciiTable {

    private static final int MINIMUM_PADDING_LENGTH = 2;

    /**
     * Holds rows already converted to strings. Each inner list has exactly numOfColumns entries,
     * which addRow enforces.
     */
    private final List<List<String>> tableRowList;
    /**
     * Widest cell length seen so far for each column index. It starts at zero and is updated on
     * every addRow.
     */
    private final List<Integer> columnMaxLengthList;
    private final int numOfColumns;

    /**
     * The first row, such as a header, fixes the column count and is stored as the first row.
     */
    public AsciiTable(List<?> row) {
        this(row.size());
        addRow(row);
    }

    /**
     * Zero columns are allowed; such a table only accepts empty rows, and each of those prints as
     * a bare line separator.
     */
    public AsciiTable(int numOfColumns) {
        if (numOfColumns < 0) {
            throw new IllegalArgumentException("Number of columns should be greater than or equal to 0");
        }
        this.numOfColumns = numOfColumns;
        tableRowList = new ArrayList<>(numOfColumns);

        columnMaxLengthList = new ArrayList<>(numOfColumns);
        for (int i = 0; i < numOfColumns; i++) {
            columnMaxLengthList.add(0);
        }
    }

    public final AsciiTable addRow(Collection<?> row) {
        if (row.size() != numOfColumns) {
            throw new IllegalArgumentException("Row must have " + numOfColumns + " columns.");
        }

        // Null cells become empty strings so that the length and padding arithmetic never sees
        // null.
        List<String> stringRow = row.stream().map(obj -> obj == null
                ? ""
                : obj.toString()).collect(Collectors.toList());
        tableRowList.add(stringRow);

        for (int i = 0; i < stringRow.size(); i++) {
            String item = stringRow.get(i);
            Integer columnMaxLength = columnMaxLengthList.get(i);

            // A width only grows, so a shorter cell added later never narrows an earlier column.
            if (columnMaxLength == null || columnMaxLength < item.length()) {
                columnMaxLengthList.set(i, item.length());
            }
        }

        return this;
    }

    @Override
    public String toString() {
        // An empty table prints nothing at all, not even a line separator.
        if (tableRowList.isEmpty()) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        final String lineSeparator = System.getProperty("line.separator");

        for (List<String> row : tableRowList) {
            for (int columnIndex = 0; columnIndex < numOfColumns; columnIndex++) {
                int columnMaxLength = columnMaxLengthList.get(columnIndex);
                String item = row.get(columnIndex);

                stringBuilder.append(item);
                if (columnIndex != numOfColumns - 1) {
                    // With column width 5 and item "abc", the padding is 5 + 2 - 3 = 4 spaces, so
                    // the next column starts 7 characters after this one.
                    int paddingLength = columnMaxLength + MINIMUM_PADDING_LENGTH - item.length();
                    String paddingString = createPaddingString(paddingLength);

                    stringBuilder.append(paddingString);
                }
            }
            stringBuilder.append(lineSeparator);
        }

        return stringBuilder.toString();
    }

    private String createPaddingString(int length) {
        return new String(new char[length]).replace('\0', ' ');
    }
}
