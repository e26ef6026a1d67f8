/*
 * Lets the rest of the filter chain run, then saves any AuditEntry that the request carries in the
 * attribute "audit". The save sits in finally, so it also runs when the chain throws, and that
 * exception still propagates afterwards.
 */
package com.valdador.pwfl.web.filter;

import com.valdador.pwfl.audit.AuditEntry;
import com.valdador.pwfl.audit.AuditService;
import com.valdador.pwfl.util.SpringContext;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Stores the audit entry that a controller left in the request attribute "audit".
 */
public class AuditFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        try {
            chain.doFilter(request, response);
        } finally {
            // The pattern match skips a missing attribute or one of another type, so requests with
            // no audit entry save nothing.
            if (request.getAttribute("audit") instanceof AuditEntry entry) {
                // The service is looked up from the Spring context at save time, not held in a
                // field; if save throws, that exception replaces any exception from the chain.
                SpringContext.getBean(AuditService.class).save(entry);
            }
        }
    }
}
