package com.valdador.pwfl.web.ui;

/**
 * Parts of the pages that take injected scripts, each served as the script group of its id.
 */
public enum UIFragment {
    LOGIN("login"),
    SYSTEM("system");

    private final String id;

    UIFragment(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
