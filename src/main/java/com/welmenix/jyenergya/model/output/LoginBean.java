/*
 * Empty class with no fields or methods, declared as a type only.
 */
package com.welmenix.jyenergya.model.output;

public class LoginBean {
}
