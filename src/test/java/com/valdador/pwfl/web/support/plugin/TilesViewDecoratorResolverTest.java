/*
 * Takes the application's "decoratorResolver" bean and checks how its decorator wraps a page body
 * in the system layout. The body and a title go into a Tiles ComponentContext on the request. A
 * request with no tile yet is forwarded to the layout, and one already inside a tile has the
 * layout included. Three kinds of request opt out and get no decorator at all.
 */
package com.valdador.pwfl.web.support.plugin;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdador.org.apache.struts.tiles.ComponentContext;
import com.valdador.plugin.framework.web.support.decorator.ViewDecorator;
import com.valdador.plugin.framework.web.support.decorator.ViewDecoratorResolver;
import com.valdador.pwfl.ApplicationTest;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class TilesViewDecoratorResolverTest extends ApplicationTest {

    @Test
    void decoratesAViewWithTheSystemLayoutUnlessAskedNotTo() throws Exception {
        // The resolver is looked up in the parent context, not the one the test class autowires
        // from.
        ViewDecoratorResolver resolver = api.getParent().getBean("decoratorResolver", ViewDecoratorResolver.class);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/WelcomePage.do");
        MockHttpServletResponse response = new MockHttpServletResponse();

        ViewDecorator decorator = resolver.getDecorator(request);
        decorator.decorate("<p>Body</p>", request, response);

        // No ComponentContext is on the request yet, so the layout is reached by a forward, and
        // the new context holds the body and the "Workflow" title.
        assertThat(response.getForwardedUrl()).isEqualTo("/pages/layout/system.jsp");
        ComponentContext tile = ComponentContext.getContext(request);
        assertThat(tile.getAttribute("body")).isEqualTo("<p>Body</p>");
        assertThat(tile.getAttribute("title")).isEqualTo("Workflow");
        // inside another tile, the layout is included and keeps the outer tile's attributes
        MockHttpServletResponse nested = new MockHttpServletResponse();
        // This reuses the same request, which now carries the context made by the first call.
        resolver.getDecorator(request).decorate("<p>Inner</p>", request, nested);
        assertThat(nested.getIncludedUrl()).isEqualTo("/pages/layout/system.jsp");
        assertThat(ComponentContext.getContext(request).getAttribute("body")).isEqualTo("<p>Body</p>");
        // the next request's decorator has no body of this one
        assertThat(resolver.getDecorator(new MockHttpServletRequest())).isNotSameAs(decorator);

        // Decoration is switched off by a "decorator=none" parameter, by the XMLHttpRequest
        // header, or by a "decorator" request attribute naming a decorator the resolver does not
        // know, and each case returns null.
        MockHttpServletRequest none = new MockHttpServletRequest();
        none.setParameter("decorator", "none");
        assertThat(resolver.getDecorator(none)).isNull();
        MockHttpServletRequest ajax = new MockHttpServletRequest();
        ajax.addHeader("X-Requested-With", "XMLHttpRequest");
        assertThat(resolver.getDecorator(ajax)).isNull();
        MockHttpServletRequest unknown = new MockHttpServletRequest();
        unknown.setAttribute("decorator", "unknown");
        assertThat(resolver.getDecorator(unknown)).isNull();
    }
}
