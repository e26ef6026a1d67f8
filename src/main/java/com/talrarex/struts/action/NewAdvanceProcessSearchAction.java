/*
 * Runs an advanced process search in a post-redirect-get pattern, keyed by a searchId in a
 * per-session Guava cache from SearchFormCache. A POST validates the input, stores the encoded
 * search form model under searchId if it is not already cached, and redirects to a GET of the same
 * action. The GET hands the cached model, the id and a formatted start time to the showResult
 * view. Invalid input at either stage logs a failed search audit entry and shows an error message.
 */
package com.talrarex.struts.action;

import com.google.common.cache.Cache;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.support.form.cache.SearchFormCache;
import com.valdador.pwfl.web.support.form.cache.SearchFormCachedItem;
import com.valdador.pwfl.web.support.form.cache.SearchResultActions;
import com.valdador.pwfl.web.util.SessionUtils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NewAdvanceProcessSearchAction extends Action {

  /**
   * Resolved once when the class loads, so the Spring context must already be up by then.
   */
  private static final SearchFormCache searchFormCache = SpringContext.getBean(SearchFormCache.class);
  
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    request.setAttribute("activeTab", "SearchForm.do");
    Date auditStartDate = new Date();
    ManualAuditBuilder manualAuditBuilder = ManualAuditBuilder.getInstance()
                                                              .type(AuditTypes.AUDIT_SEARCH_PROCESSES_OR_ACTIVITIES)
                                                              .started(auditStartDate)
                                                              .username(SessionUtils.getLoggedUserNameOrUnknown());
    Cache<String, SearchFormCachedItem> cache = searchFormCache.getCache(request.getSession(false));
    // asMap gives a live view of the cache, so containsKey and get below see entries put through
    // cache.
    Map<String, SearchFormCachedItem> sessionCache = cache.asMap();

    String searchId = request.getParameter("searchId");
    String redirectUrl = request.getRequestURL() + "?" + request.getQueryString();
    request.setAttribute("redirectUrl", redirectUrl);

    /*
     * Wyszukiwanie jest wykonywane za POSTem. W tej czesci sprawdzany jest
     * poprawnosc danych wejsciowych. Jesli poprawne wyszukiwanie jest 
     * przekierowywane na url wskazyjacy na wynik (GET z searchId)
     */
    if (request.getMethod().equals("POST")) {
      String encodedSearchFormModel = request.getParameter("searchFormModel");
      boolean isSearchFormPresent = StringUtils.isNotBlank(encodedSearchFormModel);

      // A POST fails when searchId is blank, or when the id is unknown and no form model was sent;
      // for example, searchId abc with no model and no cached entry gives the error.
      if (StringUtils.isBlank(searchId) || (!sessionCache.containsKey(searchId) && !isSearchFormPresent)) {
        request.setAttribute("message", MessageHelper.getMessage("Niepoprawne_kryteria_wyszukiwania"));
        logAuditFail(manualAuditBuilder);
        return mapping.findForward("showErrorMessage");
      } else {
        // An existing entry is kept even if a new model arrives, so reposting an id reuses the
        // first model.
        if (!sessionCache.containsKey(searchId)) {
          cache.put(searchId, new SearchFormCachedItem(encodedSearchFormModel,
                                                       Collections.emptyList(),
                                                       new SearchResultActions(false, false, false)));
        }
        // The redirect flag makes the browser issue the GET, so refreshing the result page repeats
        // only the GET, not the POST.
        return new ActionForward("NewAdvanceProcessSearch.do?searchId=" + searchId, true);
      }
    } else if (StringUtils.isBlank(searchId) || !sessionCache.containsKey(searchId)) {
      /*
       * Zaden wejsciowy model wyszukiwania ani ID cache'a nie przekazano -
       * nie mozna wykonac wyszukiwania
       */
      request.setAttribute("message", MessageHelper.getMessage("Niepoprawne_kryteria_wyszukiwania"));
      logAuditFail(manualAuditBuilder);
      return mapping.findForward("showErrorMessage");
    } else { // GET with searchId -> rendering result
      // Only a GET with a cached id reaches this point; no success audit is written in this
      // action, and only the start time is passed on.
      request.setAttribute("searchId", searchId);
      request.setAttribute("encodedSearchFormModel", sessionCache.get(searchId).encodedSearchForm());
      request.setAttribute("auditStartDate", getFormattedDate(auditStartDate));
      return mapping.findForward("showResult");
    }

  }
  
  private void logAuditFail(ManualAuditBuilder manualAuditBuilder) {
    // Marks the audit as failed and logs it at once; the builder already carries the type, start
    // time and user.
    manualAuditBuilder.success(false).build().log();
  }

  private String getFormattedDate(Date date) {
    // Builds a fresh formatter per call; the output is local time with milliseconds and a numeric
    // zone offset.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    dateFormat.setTimeZone(TimeZone.getDefault());
    return dateFormat.format(date);
  }
    
}
