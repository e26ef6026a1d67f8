/*
 * Spring component registered as "decoratorResolver" that picks a Tiles layout per request. It
 * returns a TilesDecorator, or null when the page should stay undecorated. The definitions factory
 * is built from /WEB-INF/tiles-defs.xml when the servlet context is injected, which has to happen
 * before getDecorator looks definitions up.
 */
package com.valdador.pwfl.web.support.plugin;

import com.valdador.org.apache.struts.tiles.ComponentDefinition;
import com.valdador.org.apache.struts.tiles.DefinitionsFactoryConfig;
import com.valdador.org.apache.struts.tiles.DefinitionsUtil;
import com.valdador.plugin.framework.web.support.decorator.ViewDecorator;
import com.valdador.plugin.framework.web.support.decorator.ViewDecoratorResolver;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("decoratorResolver")
public class TilesViewDecoratorResolver implements ViewDecoratorResolver {
    public static final String DECORATOR_PARAMETER_NAME = "decorator";
    public static final String DEFAULT_DECORATOR_NAME = "system";
    public static final String NONE_DECORATOR_NAME = "none";

    private final Logger logger = Logger.getLogger(getClass());

    private ServletContext servletContext;

    @Autowired
    @SneakyThrows
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
        // XML validation of the definitions file is turned off. @SneakyThrows lets checked
        // exceptions from factory creation escape, so bean setup fails.
        DefinitionsFactoryConfig conf = new DefinitionsFactoryConfig();
        conf.setDefinitionConfigFiles("/WEB-INF/tiles-defs.xml");
        conf.setParserValidate(false);
        DefinitionsUtil.createDefinitionsFactory(servletContext, conf);
    }

    @Override
    public ViewDecorator getDecorator(HttpServletRequest request) {
        // Without a name, an AJAX request (header X-Requested-With: XMLHttpRequest) gets null and
        // a normal page gets "system". "none" always gives null. An explicit name is honoured even
        // for AJAX requests.
        String decoratorName = resolveDecoratorName(request);
        if (NONE_DECORATOR_NAME.equals(decoratorName)) {
            return null;
        }
        if (decoratorName == null) {
            if ("XMLHttpRequest".equals(request.getHeader("X-Requested-With"))) {
                return null;
            }
            decoratorName = DEFAULT_DECORATOR_NAME;
        }
        try {
            ComponentDefinition baseDefinition = DefinitionsUtil.getDefinitionsFactory(servletContext)
                    .getDefinition(decoratorName, request, servletContext);
            // The decorator writes its body into this new definition built from the factory's one.
            ComponentDefinition definition = new ComponentDefinition(baseDefinition);
            return new TilesDecorator(definition);
        } catch (Exception e) {
            logger.error("Nie udało się udekorować widoku dekoratorem [" + decoratorName + "]", e);
            return null;
        }
    }

    @Override
    public String resolveDecoratorName(HttpServletRequest request) {
        // A "decorator" request parameter takes precedence over a request attribute of the same
        // name; the result is null when neither is set.
        String decoratorName = request.getParameter(DECORATOR_PARAMETER_NAME);
        if (decoratorName == null) {
            decoratorName = (String) request.getAttribute(DECORATOR_PARAMETER_NAME);
        }
        return decoratorName;
    }
}
