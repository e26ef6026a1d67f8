/*
 * Exposes REST endpoints under calendar/resource/share for listing, reading, creating and deleting
 * calendar resource shares, and for paged, sorted listing of the shares of one resource or one
 * resource group. Every endpoint first calls the authorization helper's full-administration check.
 * Create and delete hand that check a callback that stores a failure audit on the request, while
 * the read endpoints hand it an empty one. Create and delete build an audit record before doing
 * the work, then set its success or failure form as the request attribute "audit" before returning
 * or rethrowing. The list endpoints sort in memory with the comparator from getSharesComparator
 * and then cut one page with Paginator.
 */
package com.valdador.pwfl.web.controller.api.calendar;

import static com.valdador.pwfl.audit.util.AuditTypes.AUDIT_CREATE_CALENDAR_RESOURCE_GROUP_SHARE;
import static com.valdador.pwfl.audit.util.AuditTypes.AUDIT_CREATE_CALENDAR_RESOURCE_SHARE;
import static com.valdador.pwfl.audit.util.AuditTypes.AUDIT_DELETE_CALENDAR_RESOURCE_GROUP_SHARE;
import static com.valdador.pwfl.audit.util.AuditTypes.AUDIT_DELETE_CALENDAR_RESOURCE_SHARE;
import static org.springframework.http.HttpStatus.CREATED;

import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.builder.AuditParamsBuilder;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShare;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.support.ajax.RestResult;

import io.swagger.annotations.Api;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("calendar/resource/share")
@RequiredArgsConstructor(onConstructor = @__({@Autowired}))
@Api(hidden = true)
public class CalendarResourceShareController {

	private static final Logger log = LoggerFactory.getLogger(CalendarResourceShareController.class);

	// Request attribute name under which create and delete leave the built audit record; each
	// later setAttribute in the same request replaces the earlier value.
	private static final String AUDIT_ATTR = "audit";

	private final CalendarResourceShareService calendarResourceShareService;
	private final AuthorizationHelper authorizationHelper;

	@GetMapping
	public List<CalendarResourceShare> getCalendarResourceShares() {
		authorizationHelper.assertFullAdministrationRights(() -> {
		});
		return calendarResourceShareService.getCalendarResourceShares();
	}

	@GetMapping("/{id}")
	public CalendarResourceShare getCalendarResourceShare(@PathVariable Long id) {
		authorizationHelper.assertFullAdministrationRights(() -> {
		});
		return calendarResourceShareService.getCalendarResourceShare(id);
	}

	@PostMapping
	@ResponseStatus(CREATED)
	public CalendarResourceShare createCalendarResourceShare(@RequestBody CalendarResourceShare calendarResourceShare,
															 HttpServletRequest request) {
		// The params start from the submitted share, so a failure before or inside the service
		// call still records which user, group, resource or resource group was asked for.
		var auditParamsBuilder = new AuditParamsBuilder()
				.params(paramsFromCalendarResourceShare(calendarResourceShare));
		// A share with a resourceId is audited as a resource share, and any other share as a group
		// share; for example resourceId null with resourceGroupId 7 picks the group-share type.
		var auditBuilder = AuditBuilder.getInstance()
				.type(calendarResourceShare.getResourceId() != null ? AUDIT_CREATE_CALENDAR_RESOURCE_SHARE : AUDIT_CREATE_CALENDAR_RESOURCE_GROUP_SHARE)
				.params(auditParamsBuilder.build());
		// Exceptions from this check are raised outside the try block, so they never reach the
		// catch below; on that path a failure audit can come only from the callback.
		authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute(AUDIT_ATTR, auditBuilder.buildFailure()));

		try {
			var createdCalendarResourceShare = calendarResourceShareService.createCalendarResourceShare(calendarResourceShare);
			// The created share's id and fields are added to the same params builder, so the
			// success audit holds the new id next to the fields as stored.
			auditParamsBuilder.param("id", createdCalendarResourceShare.getId())
					.params(paramsFromCalendarResourceShare(createdCalendarResourceShare));
			// The audit builder's params are set again from the updated params builder, so the
			// success record carries the added id.
			auditBuilder.params(auditParamsBuilder.build());
			request.setAttribute(AUDIT_ATTR, auditBuilder.buildSuccess());

			return createdCalendarResourceShare;
		} catch (Exception e) {
			// On a failure after the check, whatever params were gathered so far go into the
			// failure audit (the submitted ones alone, or those plus the created share's), and the
			// exception is rethrown unchanged.
			request.setAttribute(AUDIT_ATTR, auditBuilder.params(auditParamsBuilder.build()).buildFailure());
			throw e;
		}
	}

	@DeleteMapping("/{id}")
	public RestResult deleteCalendarResourceShare(@PathVariable Long id,
												  @RequestParam CalendarResourceShareType shareType,
												  HttpServletRequest request) {
		// The first audit type comes from the shareType query parameter and the params hold only
		// the id; this type is the one used if the check or the lookup below fails.
		var auditBuilder = AuditBuilder.getInstance()
				.type(shareType ==
						CalendarResourceShareType.RESOURCE ? AUDIT_DELETE_CALENDAR_RESOURCE_SHARE : AUDIT_DELETE_CALENDAR_RESOURCE_GROUP_SHARE)
				.params(new AuditParamsBuilder().param("id", id).build());
		authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute(AUDIT_ATTR, auditBuilder.buildFailure()));

		try {
			// The share is looked up before deletion so the audit type can be taken from it; if
			// the lookup throws, the failure audit keeps the type chosen from shareType.
			var calendarResourceShare = calendarResourceShareService.getCalendarResourceShare(id);
			// the audit type follows the stored share, not the requested share type
			auditBuilder.type(calendarResourceShare.getResourceId() != null ? AUDIT_DELETE_CALENDAR_RESOURCE_SHARE : AUDIT_DELETE_CALENDAR_RESOURCE_GROUP_SHARE);

			calendarResourceShareService.deleteCalendarResourceShare(id);
			request.setAttribute(AUDIT_ATTR, auditBuilder.buildSuccess());
			return new RestResult(true);
		} catch (Exception e) {
			// A failure in the lookup or the delete is audited with whichever type was last set,
			// then rethrown.
			request.setAttribute(AUDIT_ATTR, auditBuilder.buildFailure());
			throw e;
		}
	}

	@GetMapping("/resource/{resourceId}")
	private CountedResult<CalendarResourceShare> getCalendarResourceSharesForResource(@PathVariable Long resourceId,
																					  @RequestParam(required = false) Integer start,
																					  @RequestParam(required = false) Integer limit,
																					  @RequestParam(required = false, defaultValue = "id") String sortBy,
																					  @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
		authorizationHelper.assertFullAdministrationRights(() -> {
		});
		// The whole list for the resource is loaded and sorted before paging, so start and limit
		// count positions in the sorted order; both may be absent and go to the paginator as they
		// are.
		var shares = calendarResourceShareService.getSharesForResource(resourceId).stream()
				.sorted(getSharesComparator(sortBy, sortDirection))
				.toList();
		return Paginator.forAll(shares).viewPageByOffset(start, limit);
	}

	@GetMapping("/group/{resourceGroupId}")
	private CountedResult<CalendarResourceShare> getCalendarResourceSharesForResourceGroup(@PathVariable Long resourceGroupId,
																						   @RequestParam(required = false) Integer start,
																						   @RequestParam(required = false) Integer limit,
																						   @RequestParam(required = false, defaultValue = "id") String sortBy,
																						   @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
		authorizationHelper.assertFullAdministrationRights(() -> {
		});
		// Same flow as the per-resource listing, but the shares are loaded by resource group id.
		var shares = calendarResourceShareService.getSharesForResourceGroup(resourceGroupId).stream()
				.sorted(getSharesComparator(sortBy, sortDirection))
				.toList();
		return Paginator.forAll(shares).viewPageByOffset(start, limit);
	}

	// Builds a DTO comparator for the requested property and direction and adds two computed sort
	// keys, with withIgnoreCase(true). "userOrGroup" uses the username when it is set and the
	// group otherwise, so a share with username "anna" sorts under "anna" even if a group is also
	// set. "isGroup" is true whenever a group is set.
	private Comparator<CalendarResourceShare> getSharesComparator(String sortBy, SortDirection sortDirection) {
		return DtoComparator.of(CalendarResourceShare.class, sortBy, sortDirection)
				.withSupport("userOrGroup", value -> {
					var share = (CalendarResourceShare) value;
					return share.getUsername() != null ? share.getUsername() : share.getGroup();
				})
				.withSupport("isGroup", value -> {
					var share = (CalendarResourceShare) value;
					return share.getGroup() != null;
				})
				.withIgnoreCase(true);
	}

	// Only non-null fields are added, so the map has zero to four entries; for example a share
	// with a group and a resourceGroupId yields just "group" and "resourceGroupId".
	private Map<String, Object> paramsFromCalendarResourceShare(CalendarResourceShare calendarResourceShare) {
		var auditParamsBuilder = new AuditParamsBuilder();
		if (calendarResourceShare.getUsername() != null) {
			auditParamsBuilder.param("username", calendarResourceShare.getUsername());
		}
		if (calendarResourceShare.getGroup() != null) {
			auditParamsBuilder.param("group", calendarResourceShare.getGroup());
		}
		if (calendarResourceShare.getResourceId() != null) {
			auditParamsBuilder.param("resourceId", calendarResourceShare.getResourceId());
		}
		if (calendarResourceShare.getResourceGroupId() != null) {
			auditParamsBuilder.param("resourceGroupId", calendarResourceShare.getResourceGroupId());
		}
		return auditParamsBuilder.build();
	}

	// Bound from the delete endpoint's shareType parameter; only RESOURCE is tested there, so
	// GROUP picks the group-share audit type.
	private enum CalendarResourceShareType {
		RESOURCE, GROUP
	}


}
