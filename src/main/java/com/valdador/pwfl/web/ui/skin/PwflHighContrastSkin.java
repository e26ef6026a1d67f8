/*
 * Spring bean named pwflHighContrast that exposes the skin key pwfl-high-contrast and does not
 * override isCompact.
 */
package com.valdador.pwfl.web.ui.skin;

import org.springframework.stereotype.Component;

@Component("pwflHighContrast")
public class PwflHighContrastSkin implements Skin {

    @Override
    public String getKey() {
        return "pwfl-high-contrast";
    }
}
