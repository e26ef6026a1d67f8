package com.valdador.pwfl.web.util;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The application's JSON mapper.
 */
public class PlusworkflowObjectMapper extends ObjectMapper {
}
