package com.valdador.pwfl.audit.form;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Turns the parameters of an audit entry into the names and values that users read.
 */
public interface FormatterHandler {

    LinkedHashMap<String, String> format(HashMap<String, String> values);
}
