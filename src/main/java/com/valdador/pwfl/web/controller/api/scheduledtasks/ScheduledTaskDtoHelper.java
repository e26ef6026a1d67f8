/*
 * Maps a stored scheduled-task entity to the API DTO and validates working-hour windows.
 * entityToDto first copies the plain columns, then looks up the task's method descriptor and
 * checks the saved parameters against it. It then adds component, annotation and parameter
 * details, and finally adds file-name metadata. Failures from the method lookup onward mark the
 * DTO unavailable instead of propagating. Parameter filling must run before metadata filling,
 * because the metadata step searches the parameter list the first step builds.
 * validateWorkingHours is static and stands apart from the mapping.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks;

import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskComponentEntity;
import com.valdador.pwfl.administration.scheduledtask.email.ScheduledTaskEmailNotification;
import com.valdador.pwfl.administration.scheduledtask.exception.ScheduledTaskParameterNotCompatibleException;
import com.valdador.pwfl.administration.scheduledtask.info.exceptions.ScheduledTaskParameterNotFoundException;
import com.valdador.pwfl.administration.scheduledtask.parameter.ScheduledTaskParameterFinder;
import com.valdador.pwfl.administration.scheduledtask.parameter.ScheduledTaskParameterSelector;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskComponentService;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskEntityMethodValidator;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskMethodFinder;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskService;
import com.valdador.pwfl.customfile.CustomFile;
import com.valdador.pwfl.customfile.CustomFileService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ScheduledTaskDto;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ScheduledTaskParameterDto;
import com.valdador.pwfl.web.controller.api.scheduledtasks.exception.ScheduledTaskInvalidHoursRangeException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScheduledTaskDtoHelper {

	private static final Logger log = LoggerFactory.getLogger(ScheduledTaskDtoHelper.class);

	@Autowired
	private ScheduledTaskHelper scheduledTaskHelper;

	@Autowired
	private ScheduledTaskParameterFinder scheduledTaskParameterFinder;

	@Autowired
	private ScheduledTaskMethodFinder scheduledTaskMethodFinder;

	@Autowired
	private ScheduledTaskEntityMethodValidator scheduledTaskEntityMethodValidator;

	@Autowired
	private CustomFileService customFileService;

	@Autowired
	private ScheduledTaskComponentService scheduledTaskComponentService;

	@Autowired
	private ScheduledTaskService scheduledTaskService;


	/**
	 * The DTO starts as available from baseTaskToDto. Each early return hands back whatever fields
	 * are already set, with available false, so the caller always receives a DTO and never an
	 * exception from this stage on.
	 */
	public ScheduledTaskDto entityToDto(ScheduledTasksTable taskEntity) {
		ScheduledTaskDto taskDto = baseTaskToDto(taskEntity);
		taskDto.setIsComponent(false);

		// Progress is asked of the executor only while the entity is flagged as processing;
		// otherwise it stays unset.
		if (taskDto.getProcessing()) {
			taskDto.setProgress(
				ScheduledTasksManager.getInstance()
					.getExecutor()
					.getTaskProgress(taskEntity.getId())
			);
		}

		Optional<ScheduledTaskMethodDto> foundMethodDto = scheduledTaskMethodFinder.findScheduledTaskMethod(taskEntity);
		// Without a method descriptor nothing below can be mapped, so only the base fields are
		// returned.
		if (!foundMethodDto.isPresent()) {
			log.warn("Could not find method for scheduled task entity with id {}", taskEntity.getId());
			taskDto.setAvailable(false);
			return taskDto;
		}

		ScheduledTaskMethodDto methodDto = foundMethodDto.get();

		// Known parameter mismatches are logged as warnings. Any other exception is logged as an
		// error with its stack trace. Both end mapping with available false.
		try {
			scheduledTaskEntityMethodValidator.validateEntityParametersAgainstMethod(taskEntity, methodDto, false);
		} catch (ScheduledTaskParameterNotFoundException | ScheduledTaskParameterNotCompatibleException e) {
			log.warn(e.getMessage());
			taskDto.setAvailable(false);
			return taskDto;
		} catch (Exception e) {
			log.error("Failed to validate entity with id {} against the method", taskEntity.getId(), e);
			taskDto.setAvailable(false);
			return taskDto;
		}


		// For component tasks, componentTaskId and pluginId are each set only when their lookup
		// returns non-null, so a component DTO may still lack either.
		if (scheduledTaskHelper.isComponent(taskEntity)) {
			taskDto.setIsComponent(true);

			ScheduledTask componentTask = scheduledTaskHelper.getComponent(taskEntity.getClass_name());
			if (componentTask != null) {
				taskDto.setComponentTaskId(componentTask.getId());
			}

			ScheduledTaskComponentEntity componentTaskEntity = scheduledTaskComponentService.findByScheduledTaskId(taskEntity.getId());
			if (componentTaskEntity != null) {
				String pluginId = componentTaskEntity.getPluginId();
				taskDto.setPluginId(pluginId);
			}
		}

		taskDto.setAnnotationName(methodDto.getAnnotationName());
		taskDto.setAnnotationDesc(methodDto.getAnnotationDesc());
		taskDto.setCategory(methodDto.getCategory());
		taskDto.setCancelable(methodDto.getCancelable());
		taskDto.setDeprecated(scheduledTaskService.isScheduledTaskDeprecated(taskEntity));

		// The order is required: fillTaskMetadata finds DTOs in taskDto.getParameters(), which
		// fillParameterDtos fills. An exception leaves the parameters and metadata already set in
		// place, while available becomes false.
		try {
			fillParameterDtos(taskDto, taskEntity, methodDto);
			fillTaskMetadata(taskDto, taskEntity, methodDto);
		} catch (ScheduledTaskParameterNotCompatibleException | ScheduledTaskParameterNotFoundException e) {
			log.warn(e.getMessage());
			taskDto.setAvailable(false);
		} catch (Exception e) {
			log.error("Failed to map method {} to dto for scheduled task entity with id {}", methodDto, taskEntity.getId(), e);
			taskDto.setAvailable(false);
		}

		return taskDto;
	}

	/**
	 * Copies the entity's columns into a new DTO and flattens notification links into user names
	 * and email strings. Here available is always set to true; later steps may clear it.
	 */
	private ScheduledTaskDto baseTaskToDto(ScheduledTasksTable task) {
		ScheduledTaskDto dto = new ScheduledTaskDto();
		dto.setId(task.getId());
		dto.setName(task.getName());
		dto.setDesc(task.getDescription());
		dto.setMethodName(task.getMethod_name());
		dto.setClassName(task.getClass_name());
		dto.setRunOnce(task.getRun_once());

		Long taskPeriod = task.getPeriodValue();
		PeriodUnit periodUnit = task.getPeriodUnit();
		// A task without a period value keeps period unset, but still gets MINUTES as its unit so
		// the DTO always carries one.
		if (taskPeriod != null) {
			dto.setPeriod(taskPeriod);
			dto.setPeriodUnit(periodUnit);
		} else {
			dto.setPeriodUnit(PeriodUnit.MINUTES);
		}

		dto.setActive(task.getIs_active());
		dto.setProcessing(task.getIs_processing());
		dto.setSaveHistory(task.getSaveHistory());
		dto.setUserNameNotifications(
			task.getUserNotifications()
				.stream()
				.map(notification -> notification.getUser().getUserName())
				.collect(Collectors.toList())
		);
		dto.setEmailNotifications(
			task.getEmailNotifications()
				.stream()
				.map(ScheduledTaskEmailNotification::getEmail)
				.collect(Collectors.toList())
		);
		dto.setAvailable(true);

		// A new formatter per call avoids sharing SimpleDateFormat's mutable state across requests
		// on this singleton bean. Next run falls back to first run when it has not been computed
		// yet; last run stays null for tasks that never ran.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dto.setFirstRun(dateFormatter.format(task.getFirst_run()));
		dto.setNextRun(dateFormatter.format(task.getNext_run() == null ? task.getFirst_run() : task.getNext_run()));

		Date lastRun = task.getLast_run();
		dto.setLastRun(lastRun != null ? dateFormatter.format(lastRun) : null);

		dto.setStartingHour(task.getStartingHour());
		dto.setEndingHour(task.getEndingHour());
		dto.setMaxWorkingMinutes(task.getMaxWorkingMinutes());

		return dto;
	}

	/**
	 * Produces exactly one DTO per method parameter, in the descriptor's order. Saved parameters
	 * that match no method parameter do not appear in this list.
	 */
	private void fillParameterDtos(ScheduledTaskDto taskDto, ScheduledTasksTable taskEntity, ScheduledTaskMethodDto methodDto) {
		List<ScheduledTaskParameterDto> dtoParameters = new ArrayList<>();
		forEachParameterRightJoined(taskEntity, methodDto, (nullableParameterEntity, methodParameterDto) -> {
			ScheduledTaskParameterDto parameterDto = parameterToDto(nullableParameterEntity, methodDto, methodParameterDto);
			dtoParameters.add(parameterDto);
		});
		taskDto.setParameters(dtoParameters);
	}

	/**
	 * Works as a right join: the method's parameters drive the loop, and the entity side is null
	 * when the finder locates no saved parameter for that method parameter.
	 */
	private void forEachParameterRightJoined(
		ScheduledTasksTable taskEntity,
		ScheduledTaskMethodDto methodDto,
		BiConsumer<ScheduledTasksParametersTable, ScheduledTaskMethodDto.Parameter> func
	) {
		for (ScheduledTaskMethodDto.Parameter parameterDto : methodDto.getParameters()) {
			ScheduledTasksParametersTable nullableParameterEntity = scheduledTaskParameterFinder.findInEntity(taskEntity)
				.by(parameterDto)
				.orElse(null);

			func.accept(nullableParameterEntity, parameterDto);
		}
	}

	private ScheduledTaskParameterDto parameterToDto(
		ScheduledTasksParametersTable nullableParameterEntity,
		ScheduledTaskMethodDto methodDto,
		ScheduledTaskMethodDto.Parameter methodParameterDto
	) {
		// A saved parameter yields a DTO with id and value; a missing one yields a DTO built only
		// from the method descriptor.
		if (nullableParameterEntity != null) {
			return existingParameterToDto(nullableParameterEntity, methodDto, methodParameterDto);
		} else {
			return newParameterToDto(methodParameterDto);
		}
	}

	private ScheduledTaskParameterDto existingParameterToDto(
		ScheduledTasksParametersTable parameterEntity,
		ScheduledTaskMethodDto methodDto,
		ScheduledTaskMethodDto.Parameter methodParameterDto
	) {
		// The saved and declared type strings must match exactly; StringUtils.equals also treats
		// two nulls as equal. A mismatch throws, and entityToDto turns that into available false.
		if (!StringUtils.equals(parameterEntity.getParameter_type(), methodParameterDto.getType())) {
			throw new ScheduledTaskParameterNotCompatibleException(String.format(
				"Parameter of method %s at position %d of type %s is not compatible with saved parameter of type %s",
				methodDto,
				methodParameterDto.getPosition(),
				methodParameterDto,
				parameterEntity.getParameter_type()
			));
		}

		ScheduledTaskParameterDto dto = new ScheduledTaskParameterDto();
		dto.setId(parameterEntity.getId());
		dto.setType(parameterEntity.getParameter_type());
		dto.setPosition(parameterEntity.getParameter_position());

		dto.setFieldType(methodParameterDto.getFieldType());
		dto.setIsOptional(methodParameterDto.getIsOptional());
		dto.setDefaultValue(methodParameterDto.getDefaultValue());
		dto.setAnnotationName(methodParameterDto.getAnnotationName());
		dto.setAnnotationDesc(methodParameterDto.getAnnotationDesc());

		// The component parameter id comes from the entity lookup here, whereas newParameterToDto
		// takes it from the method descriptor.
		String componentParameterId = scheduledTaskHelper.findComponentParameterId(parameterEntity).orElse(null);
		dto.setComponentParameterId(componentParameterId);

		// A type string starting with "[" is treated as an array and gets a list of values; any
		// other type gets a single string. Both calls pass whether a component parameter id was
		// found.
		boolean isArray = dto.getType().startsWith("[");
		if (isArray) {
			List<String> values = scheduledTaskHelper.getParameterValues(parameterEntity, componentParameterId != null);
			dto.setValue(values);
		} else {
			String value = scheduledTaskHelper.getParameterValue(parameterEntity, componentParameterId != null);
			dto.setValue(value);
		}

		return dto;
	}

	/**
	 * With no saved entity, id and value stay unset and only the descriptor's metadata and default
	 * value are filled.
	 */
	private ScheduledTaskParameterDto newParameterToDto(ScheduledTaskMethodDto.Parameter methodParameterDto) {
		ScheduledTaskParameterDto dto = new ScheduledTaskParameterDto();
		dto.setComponentParameterId(methodParameterDto.getComponentParameterId());
		dto.setType(methodParameterDto.getType());
		dto.setPosition(methodParameterDto.getPosition());
		dto.setFieldType(methodParameterDto.getFieldType());
		dto.setIsOptional(methodParameterDto.getIsOptional());
		dto.setDefaultValue(methodParameterDto.getDefaultValue());
		dto.setAnnotationName(methodParameterDto.getAnnotationName());
		dto.setAnnotationDesc(methodParameterDto.getAnnotationDesc());

		return dto;
	}

	/**
	 * Resolves stored file ids to file names for file-typed parameters only; other parameters get
	 * no metadata. For example, an array parameter holding "12" and "15" gets two metadata entries
	 * in that order, one per looked-up file.
	 */
	private void fillTaskMetadata(ScheduledTaskDto taskDto, ScheduledTasksTable taskEntity, ScheduledTaskMethodDto methodDto) {
		tryForEachEntityParameter(taskEntity, taskDto, (paramEntity, paramDto) -> {
			String parameterType = paramEntity.getParameter_type();
			if (scheduledTaskHelper.isFileType(parameterType)) {
				String rawValue = scheduledTaskHelper.getParameterValue(paramEntity);
				// A non-numeric stored value throws NumberFormatException here, which entityToDto
				// catches as a general failure.
				Long fileId = Long.valueOf(rawValue);
				CustomFile fileEntity = customFileService.getFile(fileId);

				ScheduledTaskParameterDto.ValueMetadata valueMetadata = new ScheduledTaskParameterDto.ValueMetadata();
				valueMetadata.setFileName(fileEntity.getFileName());

				paramDto.setValueMetadata(Collections.singletonList(valueMetadata));
			} else if (scheduledTaskHelper.isFileTypeArray(parameterType)) {
				List<String> rawValues = scheduledTaskHelper.getParameterValues(paramEntity);
				List<ScheduledTaskParameterDto.ValueMetadata> valueMetadataList = new LinkedList<>();

				for (String value : rawValues) {
					Long fileId = Long.valueOf(value);
					CustomFile fileEntity = customFileService.getFile(fileId);

					ScheduledTaskParameterDto.ValueMetadata valueMetadata = new ScheduledTaskParameterDto.ValueMetadata();
					valueMetadata.setFileName(fileEntity.getFileName());

					valueMetadataList.add(valueMetadata);
				}
				paramDto.setValueMetadata(valueMetadataList);
			}
		});
	}

	/**
	 * The reverse of the join above: every saved parameter must match a DTO by component id and
	 * position, built through toSelector. A saved parameter with no match throws
	 * ScheduledTaskParameterNotFoundException, and any parameters after it are not processed.
	 */
	private void tryForEachEntityParameter(
		ScheduledTasksTable taskEntity,
		ScheduledTaskDto taskDto,
		BiConsumer<ScheduledTasksParametersTable, ScheduledTaskParameterDto> func
	) {
		for (ScheduledTasksParametersTable parameterEntity : taskEntity.getScheduled_tasks_parameters()) {
			ScheduledTaskParameterDto parameterDto = scheduledTaskParameterFinder.findIn(taskDto.getParameters(), this::toSelector)
				.by(parameterEntity)
				.orElseThrow(() -> new ScheduledTaskParameterNotFoundException(String.format(
					"Parameter of task method %s at position %d of type %s could not be found",
					taskDto,
					parameterEntity.getParameter_position(),
					parameterEntity.getParameter_type()
				)));

			func.accept(parameterEntity, parameterDto);
		}
	}

	/**
	 * Reduces a parameter DTO to the component-id and position pair that the finder compares
	 * against saved entities.
	 */
	private ScheduledTaskParameterSelector toSelector(ScheduledTaskParameterDto parameterDto) {
		return new ScheduledTaskParameterSelector(parameterDto.getComponentParameterId(), parameterDto.getPosition());
	}

	/**
	 * Returns silently when neither bound is given. Otherwise the checks run in this order: a
	 * period and unit must exist, both bounds must be present, each bound must lie within 0–23,
	 * the bounds must differ, and the window must be longer than the period. Any failure throws
	 * ScheduledTaskInvalidHoursRangeException with a plain text and a localized message.
	 */
	public static void validateWorkingHours(Integer startingHour, Integer endingHour, Long period, PeriodUnit periodUnit) {
		if (startingHour == null && endingHour == null) {
			return;
		}

		if (period == null || periodUnit == null) {
			throw new ScheduledTaskInvalidHoursRangeException(
				"Cannot set working hours for one-time scheduled tasks",
				MessageHelper.getMessage("Cannot_set_working_hours_for_one_time_scheduled_tasks")
			);
		}

		if (startingHour == null || endingHour == null) {
			throw new ScheduledTaskInvalidHoursRangeException(
				"Working hour range must either be fully bounded or not declared at all",
				MessageHelper.getMessage("Working_hour_range_must_either_be_fully_bounded_or_not_declared_at_all")
			);
		}

		if (startingHour < 0 || startingHour > 23) {
			throw new ScheduledTaskInvalidHoursRangeException(
					String.format("Provided starting hour (%s) is not in range between 0-23", startingHour),
					MessageHelper.getMessage("Provided_starting_hour_is_not_in_range", startingHour)
			);
		}

		if (endingHour < 0 || endingHour > 23) {
			throw new ScheduledTaskInvalidHoursRangeException(
					String.format("Provided ending hour (%s) is not in range between 0-23", endingHour),
					MessageHelper.getMessage("Provided_ending_hour_is_not_in_range", endingHour)
			);
		}

		if (startingHour.equals(endingHour)) {
			throw new ScheduledTaskInvalidHoursRangeException(
				String.format("Starting hour (%s) cannot be the same as ending hour (%s)", startingHour, endingHour),
				MessageHelper.getMessage("Starting_hour_cannot_be_the_same_as_ending_hour", startingHour, endingHour)
			);
		}

		// An ending hour below the starting hour means the window wraps past midnight. For
		// example, 22 to 6 gives -16, plus 24 makes 8 hours, while 9 to 17 gives 8 directly.
		long workingHours = endingHour - startingHour;
		if (workingHours < 0) {
			workingHours += 24;
		}

		long periodMilliseconds;
		// Only MINUTES and HOURS are accepted. Any other unit is rejected, with the same message
		// that is used for a too-short window.
		if (periodUnit.equals(PeriodUnit.MINUTES)) {
			periodMilliseconds = TimeUnit.MINUTES.toMillis(period);
		} else if (periodUnit.equals(PeriodUnit.HOURS)) {
			periodMilliseconds = TimeUnit.HOURS.toMillis(period);
		} else {
			throw new ScheduledTaskInvalidHoursRangeException(
				String.format("Working hours (%s-%s) must be larger than provided period", startingHour, endingHour),
				MessageHelper.getMessage("Working_hours_must_be_larger_than_provided_period", startingHour, endingHour)
			);
		}

		long workingMillis = TimeUnit.HOURS.toMillis(workingHours);
		// The window must be strictly longer than the period. For example, 9–17 is 28,800,000 ms:
		// an 8 HOURS period equals that and is rejected, while 479 MINUTES passes.
		if (workingMillis <= periodMilliseconds) {
			throw new ScheduledTaskInvalidHoursRangeException(
				String.format("Working hours (%s-%s) must be larger than provided period", startingHour, endingHour),
				MessageHelper.getMessage("Working_hours_must_be_larger_than_provided_period", startingHour, endingHour)
			);
		}
	}
}
