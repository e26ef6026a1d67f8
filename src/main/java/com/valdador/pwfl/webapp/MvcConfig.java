/*
 * Spring MVC setup for the web application: JSP views are resolved under /pages, a download
 * converter is put ahead of the default message converters, and servlet multipart handling and a
 * custom locale resolver are registered. Since the class is also a controller advice, a missing
 * handler becomes a redirect to the application root.
 */
package com.valdador.pwfl.webapp;

import com.valdador.pwfl.web.support.io.DownloadResourceHttpMessageConverter;
import com.valdador.pwfl.web.util.PlusworkflowObjectMapper;
import com.valdador.pwfl.webapp.support.ContextLocaleResolver;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.LocaleContextResolver;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;

@Configuration
@ControllerAdvice
@Import({PlusworkflowObjectMapper.class})
public class MvcConfig extends WebMvcConfigurationSupport {

    @Override
    public void configureViewResolvers(ViewResolverRegistry registry) {
        // Prefix /pages with an empty suffix, so a view name carries its own extension:
        // /admin/welcomePage.jsp resolves to /pages/admin/welcomePage.jsp.
        registry.jsp("/pages", "");
    }

    @Override
    protected void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        // Index 0 makes this converter tried before every default one.
        converters.add(0, new DownloadResourceHttpMessageConverter());
    }

    @Bean
    public MultipartResolver multipartResolver() {
        return new StandardServletMultipartResolver();
    }

    @Bean
    @Override
    public LocaleContextResolver localeResolver() {
        return new ContextLocaleResolver();
    }

    @ExceptionHandler(NoHandlerFoundException.class)
    public String redirectToDefaultOnNoHandlerFoundException() {
        // The root path is mapped by the default-view controller, which sends the user on to their
        // start page.
        return "redirect:/";
    }
}
