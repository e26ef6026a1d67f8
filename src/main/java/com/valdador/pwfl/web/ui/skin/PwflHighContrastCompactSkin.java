/*
 * Spring bean named pwflHighContrastCompact that exposes the skin key pwfl-high-contrast-compact
 * and reports itself as compact.
 */
package com.valdador.pwfl.web.ui.skin;

import org.springframework.stereotype.Component;

@Component("pwflHighContrastCompact")
public class PwflHighContrastCompactSkin implements Skin {

    @Override
    public String getKey() {
        return "pwfl-high-contrast-compact";
    }

    @Override
    public boolean isCompact() {
        return true;
    }
}
