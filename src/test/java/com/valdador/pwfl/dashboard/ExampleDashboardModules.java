/*
 * Registers two gadget definitions and a default view as Spring beans. The tasks gadget belongs to
 * the example plugin and has a required numeric rows property and an optional text title; its
 * validator rejects rows above 50. The chart gadget has only an optional boolean legend.
 */
package com.valdador.pwfl.dashboard;

import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.GadgetDefinition.Property;
import com.valdador.plugin.dashboard.gadget.GadgetDefinition.PropertyType;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.web.support.DefaultView;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * What an installation's plug-in contributes to dashboards: two gadget definitions and a default
 * view, as beans. DashboardsIT deploys it into a copy of the application.
 */
@Configuration
public class ExampleDashboardModules {

    @Bean
    public GadgetDefinition tasksGadget() {
        return GadgetDefinition.builder().key("tasks").name("My tasks").plugin(new Plugin("example"))
                .property(new Property("rows", PropertyType.NUMBER, true))
                .property(new Property("title", PropertyType.TEXT, false))
                .validator((gadget, errors) -> {
                    // The required rows value is parsed as an integer: 51 adds an error on rows,
                    // while 50 passes.
                    if (Integer.parseInt(gadget.getProperties().get("rows").getValue()) > 50) {
                        errors.addError("rows", "at most 50");
                    }
                })
                .build();
    }

    @Bean
    public GadgetDefinition chartGadget() {
        // No plugin and no validator are set here, unlike the tasks gadget.
        return GadgetDefinition.builder().key("chart").name("Chart").property(new Property("legend", PropertyType.BOOLEAN, false))
                .build();
    }

    @Bean
    public DefaultView reports() {
        // The default view is given as a lambda that returns the path Reports.do.
        return () -> "Reports.do";
    }
}
