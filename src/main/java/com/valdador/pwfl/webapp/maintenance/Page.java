/*
 * Contract for writing a model of type M directly into a servlet response.
 */
package com.valdador.pwfl.webapp.maintenance;

import jakarta.servlet.http.HttpServletResponse;

import lombok.NonNull;

public interface Page<M> {
    void render(@NonNull M model, @NonNull HttpServletResponse response);
}
