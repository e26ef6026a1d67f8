package com.valdador.pwfl.web.dto.archive;

/**
 * Part of the document class action and association DTOs; no job of this application reads it.
 */
public class ActionTypeDto {
}
