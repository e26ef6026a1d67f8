package com.valdador.plugin.dashboard.web;

/**
 * What the views of gadgets read: the request attribute that holds the gadget shown.
 */
public final class GadgetViewController {

    public static final String GADGET_ATTRIBUTE = "gadgetInstance";

    private GadgetViewController() {
    }
}
