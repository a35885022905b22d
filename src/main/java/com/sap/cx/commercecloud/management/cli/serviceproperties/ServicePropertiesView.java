/*
 * Renders one service property as a four-column text table printed through ConsoleWriter: a header
 * row, the codes with the property key, a VALUE label row, then the value, with blank cells
 * padding the short rows.
 */
package com.sap.cx.commercecloud.management.cli.serviceproperties;

import com.sap.cx.commercecloud.management.cli.common.AsciiTable;
import com.sap.cx.commercecloud.management.cli.common.ConsoleWriter;
import com.sap.cx.commercecloud.management.openapi.model.ServicePropertyDTO;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ServicePropertiesView {

    private static final String EMPTY_TEXT = "";

    private final ConsoleWriter consoleWriter;

    public ServicePropertiesView(ConsoleWriter consoleWriter) {
        this.consoleWriter = consoleWriter;
    }

    public void renderAsciiTable(
        String subscriptionCode,
        String environmentCode,
        String serviceCode,
        ServicePropertyDTO dto
    ) {
        final List<String> headerRow = Arrays.asList("SUBSCRIPTION", "ENVIRONMENT", "SERVICE", "PROPERTY");

        // The column count comes from the header, so each added row keeps exactly four cells.
        final AsciiTable asciiTable = new AsciiTable(headerRow.size());
        asciiTable.addRow(headerRow);
        asciiTable.addRow(Arrays.asList(subscriptionCode, environmentCode, serviceCode, dto.getKey()));
        asciiTable.addRow(Arrays.asList("VALUE", EMPTY_TEXT, EMPTY_TEXT, EMPTY_TEXT));
        // toString() is called on the value, so a property returned without a value throws
        // NullPointerException here.
        asciiTable.addRow(Arrays.asList(dto.getValue().toString(), EMPTY_TEXT, EMPTY_TEXT, EMPTY_TEXT));
        consoleWriter.printMessage(asciiTable.toString());
    }
}
