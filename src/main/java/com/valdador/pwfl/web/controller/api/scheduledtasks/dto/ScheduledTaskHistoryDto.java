/*
 * Builds the API view of one task run from its history entity and its result files. Dates are
 * formatted as text, and the result files are ordered by creation date.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks.dto;

import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.valdador.pwfl.administration.scheduledtask.file.ScheduledTaskResultFile;
import com.valdador.pwfl.customfile.dao.CustomFileEntity;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
@NoArgsConstructor
public class ScheduledTaskHistoryDto {
    private Long id;
    private String startDate;
    private String finishDate;
    private Boolean success;
    private String result;
    private List<HistoryFileDto> resultFiles;

    /**
     * The start date must be non-null to format. A null finish date, which means the run has no
     * recorded finish, stays null rather than being formatted.
     */
    public ScheduledTaskHistoryDto(ScheduledTaskHistory historyEntity, List<ScheduledTaskResultFile> resultFiles) {
        this.id = historyEntity.getId();
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // pattern yields text such as "2000-01-31 13:05:09" in 24-hour time.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.startDate = dateFormatter.format(historyEntity.getStartDate());
        Date finishDate = historyEntity.getFinishDate();
        this.finishDate = finishDate != null ? dateFormatter.format(finishDate) : null;
        this.success = historyEntity.isSuccess();
        this.result = historyEntity.getResult();
        // Result files are sorted oldest first by their creation date, and the sort is done on the
        // file entities before each is wrapped.
        this.resultFiles = resultFiles.stream()
                .map(ScheduledTaskResultFile::getFile)
                .sorted(Comparator.comparing(CustomFileEntity::getCreationDate))
                .map(HistoryFileDto::new)
                .collect(Collectors.toList());
    }
}
