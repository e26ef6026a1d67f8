/*
 * Exposes REST endpoints under calendar/external/{calendarId}/share for listing, adding and
 * deleting the shares of an external calendar. Requests are converted with CalendarMapper and
 * handed to ExternalCalendarShareService. Adding and deleting also pass the current user, looked
 * up by name from UserContext, while listing does not. Listing returns a page cut in memory from
 * the full share list.
 */
package com.valdador.pwfl.web.controller.api.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.calendar.share.ExternalCalendarShare;
import com.valdador.pwfl.calendar.share.ExternalCalendarShareService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.dto.calendar.ExternalCalendarShareDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.calendar.CalendarMapper;

import io.swagger.annotations.Api;

import java.beans.ConstructorProperties;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * External Calendar Share REST controller.
 *
 * <p>
 * A controller used to provide an ability to manage {@link ExternalCalendarShare} through REST API
 *
 */
@RestController
@RequestMapping("calendar/external/{calendarId}/share")
@Api(hidden = true)
public class ExternalCalendarShareController {

    private final ExternalCalendarShareService externalCalendarShareService;
    private final CalendarMapper calendarMapper;
    private final UserService userService;

    @GetMapping
    public CountedResult<ExternalCalendarShareDto> getExternalCalendarShares(@PathVariable long calendarId,
                                                                             @RequestParam(required = false) Integer start,
                                                                             @RequestParam(required = false) Integer limit) {

        // All shares of the calendar are loaded and mapped to DTOs before any paging happens, so
        // the work grows with the total share count rather than with the page size.
        List<ExternalCalendarShareDto> externalCalendarShare = externalCalendarShareService.getExternalCalendarSharesForCalendar(calendarId).stream()
                .map(calendarMapper::toExternalCalendarShareDto)
                .toList();

        // start and limit are optional and reach Paginator as null when omitted. Otherwise the
        // page is chosen by offset; for example, start 20 with limit 10 asks for up to ten shares
        // beginning at offset 20.
        return Paginator.forAll(externalCalendarShare).viewPageByOffset(start, limit);
    }

    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public long addExternalCalendarShare(@PathVariable long calendarId,
                                         @RequestBody ExternalCalendarShareDto externalCalendarShareDto) {

        // The acting user is resolved by the name in UserContext and handed to the service
        // together with the new share.
        User user = userService.getUser(UserContext.current().getUser().getUserName());
        ExternalCalendarShare externalCalendarShare = calendarMapper.toExternalCalendarShare(externalCalendarShareDto);
        // The calendar id from the path is written onto the share after mapping, so it takes
        // precedence over anything the body carried.
        externalCalendarShare.setCalendarId(calendarId);

        // The long the service returns becomes the body of the 201 response.
        return externalCalendarShareService.addExternalCalendarShare(externalCalendarShare, user);
    }

    @DeleteMapping("{shareId}")
    public RestResult deleteExternalCalendarShare(@PathVariable long calendarId, @PathVariable long shareId) {

        User user = userService.getUser(UserContext.current().getUser().getUserName());
        // Deletion is requested by share id and the current user, and RestResult(true) is returned
        // once the call completes without throwing.
        externalCalendarShareService.deleteExternalCalendarShare(shareId, user);

        return new RestResult(true);
    }

    /**
     * ConstructorProperties names the parameters for bean tooling, and Autowired makes Spring
     * inject the service, mapper and user service here.
     */
    @ConstructorProperties({"externalCalendarShareService", "calendarMapper", "userService"})
    @Autowired
    public ExternalCalendarShareController(final ExternalCalendarShareService externalCalendarShareService,
                                           final CalendarMapper calendarMapper,
                                           final UserService userService) {
        this.externalCalendarShareService = externalCalendarShareService;
        this.calendarMapper = calendarMapper;
        this.userService = userService;
    }
}
