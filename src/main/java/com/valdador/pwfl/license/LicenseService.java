package com.valdador.pwfl.license;

import org.springframework.stereotype.Service;

/**
 * Licensed features. No licence is installed in this system, so it grants none.
 */
@Service
public class LicenseService {

    public boolean hasFeature(String feature) {
        return false;
    }
}
