/*
 * Creates Struts message resources that are backed by the Spring MessageSource bean.
 */
package com.valdador.pwfl.web.support.struts;

import com.valdador.pwfl.util.SpringContext;

import org.apache.struts.util.MessageResources;
import org.apache.struts.util.MessageResourcesFactory;
import org.springframework.context.MessageSource;

/**
 * Gives Struts the messages of the Spring root context.
 */
public class SpringMessageResourcesFactory extends MessageResourcesFactory {

    @Override
    public MessageResources createResources(String config) {
        // The bean is looked up on each call, so the root context must be running when Struts
        // asks; Struts' returnNull setting is passed through.
        return new SpringMessageResources(SpringContext.getBean(MessageSource.class), this, config, getReturnNull());
    }
}
