/*
 * Holds a single integer result field, with no methods or checks.
 */
package com.welmenix.jyenergya.model.output;

public class RegisterError {

    public int result;
}
