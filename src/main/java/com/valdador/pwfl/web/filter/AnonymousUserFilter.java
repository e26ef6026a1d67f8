/*
 * Limits sessions whose user the user info cache marks as anonymous to a fixed set of URL
 * patterns, and lets every other request through unchanged. doFilter reads the session's username
 * and resolves the path within the application. It then takes the first matching allowed pattern
 * and runs an extra document-class right check for archive document requests. Finally it refuses
 * any path that matches a denied pattern. A refusal sets status 400, writes a short text body and
 * does not continue the chain. Both pattern lists are static and shared by every instance.
 */
package com.valdador.pwfl.web.filter;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.filter.urllist.UrlListItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UrlPathHelper;

public class AnonymousUserFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(AnonymousUserFilter.class);

    private static final List<UrlListItem> WHITELIST = new ArrayList<UrlListItem>() {{
        add(UrlListItem.basicUrlItem("/UserDashboard.do"));
        add(UrlListItem.basicUrlItem("/CreateProcess.do"));
        add(UrlListItem.basicUrlItem("/ProcesActivity.do"));
        add(UrlListItem.basicUrlItem("/ViewProcessesToStart.do"));
        add(UrlListItem.basicUrlItem("/Login.do"));
        add(UrlListItem.basicUrlItem("/LoginManual.do"));
        add(UrlListItem.basicUrlItem("/Logout.do"));
        add(UrlListItem.basicUrlItem("/ShowGadget.do"));
        add(UrlListItem.basicUrlItem("/ShowUserDefaultView.do"));
        add(UrlListItem.basicUrlItem("/default.do"));
        add(UrlListItem.basicUrlItem("/"));
        add(UrlListItem.basicUrlItem("/com.talrarex.servlet.GetDataChooserContentServlet.customServlet"));
        add(UrlListItem.basicUrlItem("/ShowFile.do"));
        add(UrlListItem.basicUrlItem("/ShowDocumentInformation.do"));
        add(UrlListItem.basicUrlItem("/WorkflowViews.do"));
        add(UrlListItem.basicUrlItem("/NewAdvanceProcessSearchView.do"));
        add(UrlListItem.basicUrlItem("/SearchAdvanceUserView.do"));
        add(UrlListItem.basicUrlItem("/ShowWorkListAction.do"));
        add(UrlListItem.basicUrlItem("/CUF.ImportDTFromExcel.customServlet"));
        add(UrlListItem.basicUrlItem("/CUF.ExportDTToExcel.customServlet"));
        add(UrlListItem.basicUrlItem("/com.talrarex.servlet.DocumentInformationServlet.customServlet"));
        add(UrlListItem.basicUrlItem("/api/*"));
        add(UrlListItem.basicUrlItem("/plugin/*"));
        add(UrlListItem.basicUrlItem("/style/*"));
        add(UrlListItem.basicUrlItem("/resources/*"));
        add(UrlListItem.basicUrlItem("/scripts/*"));
        add(UrlListItem.basicUrlItem("/ShowDocumentFromArchive.do"));
    }};

    private static final List<UrlListItem> BLACKLIST = new ArrayList<UrlListItem>() {{
        add(UrlListItem.basicUrlItem("/api/activities/advanced/my/*"));
    }};

    @Override
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        // getSession() creates a session when none exists, so each request passing here ends up
        // with one.
        HttpSession session = httpServletRequest.getSession();

        final String username = (String) session.getAttribute("username");

        // A missing username or a non-anonymous user skips every further check. The cache result
        // is dereferenced directly, so any username stored in the session must have a cache entry.
        if (username == null || !UserInfoCache.get().get(username).isAnonymous()) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        UrlPathHelper pathHelper = new UrlPathHelper();
        // The path is relative to the context root, which is what the list entries are written
        // against: /app/Login.do under context /app gives /Login.do.
        String requestUrl = pathHelper.getPathWithinApplication((jakarta.servlet.http.HttpServletRequest) httpServletRequest);

        Optional<UrlListItem> whiteListItem = getWhiteListItem(requestUrl);

        // Refused when no allowed pattern matches, or when the matched pattern's extra right check
        // fails.
        if (!whiteListItem.isPresent() || !isActionPermitted(whiteListItem.get(), (jakarta.servlet.http.HttpServletRequest) httpServletRequest, username)) {
            ((HttpServletResponse)servletResponse).setStatus(HttpServletResponse.SC_BAD_REQUEST);
            servletResponse.getWriter().write("Access Denied ");
        }
        else if (getBlackListItem(requestUrl).isPresent()) {
            ((HttpServletResponse)servletResponse).setStatus(HttpServletResponse.SC_BAD_REQUEST);
            servletResponse.getWriter().write("Access Denied ");
        }
        else {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    /**
     * Only /ShowDocumentFromArchive.do requests with type docclass and a non-blank objectName get
     * a real check; every other allowed URL returns true. For those requests it loads the named
     * document class, checks the user's right on that class's node in the right tree, and accepts
     * only the results 0 and 1.
     */
    private boolean isActionPermitted(UrlListItem whiteListItem, jakarta.servlet.http.HttpServletRequest httpServletRequest, String username) {
        if (!whiteListItem.getUrl().startsWith("/ShowDocumentFromArchive.do")) {
            return true;
        }
        String type = httpServletRequest.getParameter("type");
        if (!"docclass".equals(type)) {
            return true;
        }
        String documentClassName = httpServletRequest.getParameter("objectName");
        // A blank or missing objectName leaves no class to check, so the request is allowed.
        if (!StringUtils.isNotBlank(documentClassName)) {
            return true;
        }
        DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
        // The result is dereferenced without a null test, so the name must resolve to an existing
        // class.
        DocumentClass documentClass = documentClassService.getDocumentClass(documentClassName);
        final int checkRight = Authorization.checkRight(
                RightTreeBuilder
                        .builder()
                        .system()
                        .archive()
                        .docClasses()
                        .custom(documentClass.getId())
                        .build(), username, false, false
        );
        return checkRight == 0 || checkRight == 1;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    private Optional<UrlListItem> getWhiteListItem(final String url) {
        return getListItem(url, WHITELIST);
    }

    private Optional<UrlListItem> getBlackListItem(final String url) {
        return BLACKLIST.stream()
                .filter(item -> isUrlOnBlacklist(item.getUrl(), url))
                .findFirst();
    }

    /**
     * A starred entry matches by containment, not by prefix, so /x/api/activities/advanced/my/1
     * also matches.
     */
    private boolean isUrlOnBlacklist(final String blacklistUrl, final String url) {
        if (blacklistUrl.endsWith("*")) {
            return url.contains(blacklistUrl.substring(0, blacklistUrl.length() - 1));
        }
        return url.equals(blacklistUrl);
    }

    /**
     * Returns the first item in list order whose pattern matches, using the prefix rule for
     * starred entries.
     */
    private Optional<UrlListItem> getListItem(final String url, List<UrlListItem> whitelist) {
        return whitelist.stream()
                .filter(item -> isUrlOnWhitelist(item.getUrl(), url))
                .findFirst();
    }

    private boolean isUrlOnWhitelist(final String whitelistUrl, final String url) {
        if (whitelistUrl.endsWith("*")) {
            return url.startsWith(whitelistUrl.substring(0, whitelistUrl.length() -1 ));
        }
        return url.equals(whitelistUrl);
    }
}
