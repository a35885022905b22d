/*
 * Checks annotated parameter objects with Hibernate Validator and turns any constraint violations
 * into a single ParameterValidationException whose message lists each failing value.
 */
package com.sap.cx.commercecloud.management.cli.common;

import com.sap.cx.commercecloud.management.cli.exception.ParameterValidationException;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.hibernate.validator.HibernateValidator;
import org.springframework.stereotype.Component;

@Component
public final class ParameterValidator {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private final Validator validator;

    /**
     * Builds one validator once and reuses it for every call; the factory is closed as soon as the
     * validator has been taken from it.
     */
    public ParameterValidator() {
        ValidatorFactory factory = Validation.byProvider(HibernateValidator.class).configure().buildValidatorFactory();
        this.validator = factory.getValidator();
        factory.close();
    }

    public <T> Set<ConstraintViolation<T>> validate(T object) {
        return validator.validate(object);
    }

    /**
     * Returns normally when nothing is violated. Otherwise each violation becomes a line like
     * "<code>: Should not be empty", and the exception is thrown. The order of these lines follows
     * the Set, which gives no fixed order.
     */
    public <T> void validateAndThrow(T object) throws ParameterValidationException {
        Set<ConstraintViolation<T>> violations = validate(object);
        if (violations.isEmpty()) {
            return;
        }

        StringBuilder stringBuilder = new StringBuilder(52);
        stringBuilder.append("Validation failed for the following values:")
                .append(LINE_SEPARATOR);

        for (ConstraintViolation<?> violation : violations) {
            stringBuilder.append('<')
                    .append(violation.getPropertyPath())
                    .append(">: ")
                    .append(violation.getMessage())
                    .append(LINE_SEPARATOR);
        }

        throw new ParameterValidationException(stringBuilder.toString());
    }

}
