/*
 * Serves a paged history listing for one scheduled task to callers with full administration
 * rights. After the rights check, a single Hibernate transaction does three things: it reads a
 * page of history entries, attaches each entry's result files while building DTOs, and counts all
 * entries of the task. The entries and the count are returned together as a CountedResult so
 * clients can page through the history.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks;

import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskHistoryDAO;
import com.valdador.pwfl.administration.scheduledtask.file.ScheduledTaskResultFile;
import com.valdador.pwfl.administration.scheduledtask.file.ScheduledTaskResultFileHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ScheduledTaskHistoryDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("scheduledtasks/history")
@Api(tags = "scheduled tasks")
public class ScheduledTaskHistoryController {

	private static final Logger log = LoggerFactory.getLogger(ScheduledTaskHistoryController.class);

	@Autowired
	private AuthorizationHelper authorizationHelper;

	@Autowired
	private ScheduledTaskResultFileHelper scheduledTaskResultFileHelper;

	@ApiOperation(
			value = "(Admin) Downloading history of scheduled task", 
			notes = "Retrieves a history of scheduled task"
	)
	@ApiResponses({
			@ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 403, message = "Forbidden"),
		})
	@GetMapping("by/task")
	public @ResponseBody CountedResult<ScheduledTaskHistoryDto> getHistoryByTaskId(
			@ApiParam(value = "Id of the scheduled task", required = true) @RequestParam Long taskId,
			@ApiParam(value = "Result number from which results are to be returned") @RequestParam(required = false) Integer start,
			@ApiParam(value = "Number of returned results") @RequestParam(required = false) Integer limit
	) {
		// Rights are checked before any database work; the callback passed in is a no-op.
		authorizationHelper.assertFullAdministrationRights(() -> {});

		// The cast gives the lambda its HibernateCallable target type. The result file lookups for
		// each entry run inside this same transaction.
		return TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<CountedResult<ScheduledTaskHistoryDto>>) (Session session) -> {
			// Absent start and limit parameters are passed to the DAO as 0.
			List<ScheduledTaskHistory> historyEntries = ScheduledTaskHistoryDAO.getByTaskId(
					taskId,
					start == null ? 0 : start,
					limit == null ? 0 : limit
			);

			List<ScheduledTaskHistoryDto> historyDtoList = historyEntries.stream()
					.map(historyEntity -> {
						List<ScheduledTaskResultFile> resultFiles = scheduledTaskResultFileHelper.getResultFiles(historyEntity);
						return new ScheduledTaskHistoryDto(historyEntity, resultFiles);
					})
					.collect(Collectors.toList());

			// The count query takes only the task id, so it ignores start and limit. The total
			// therefore stays the same whichever page is requested, which lets clients compute the
			// number of pages.
			Long count = ScheduledTaskHistoryDAO.getByTaskIdCount(taskId);

			return new CountedResult<>(count, historyDtoList);
		});
	}
}
