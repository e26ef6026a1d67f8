/*
 * Registers functional routes: two paths render JSP views, and a request to the doubled-slash
 * //Goto.do is permanently redirected to /Goto.do with its query string kept.
 */
package com.valdador.pwfl.webapp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.function.RouterFunction;
import org.springframework.web.servlet.function.RouterFunctions;
import org.springframework.web.servlet.function.ServerResponse;

@Configuration
class Router {

    private static final Logger log = LoggerFactory.getLogger(Router.class);

    @Bean
    RouterFunction<ServerResponse> routes() {
        // View names are relative to the /pages prefix set in the MVC configuration.
        return RouterFunctions.route()
                .GET("/WelcomePage.do", Routes.view("/admin/welcomePage.jsp"))
                .GET("/ServerManagement.do", Routes.view("/admin/SystemConfig/ServerManagement/serverManagement.jsp"))
                .GET("//Goto.do", Routes.pathRedirect("/Goto.do"))
                .build();
    }

}
