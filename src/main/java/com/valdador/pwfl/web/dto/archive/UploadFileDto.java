/*
 * Holds the form fields of a file upload to the archive: the multipart file, its description, its
 * document class and index values, and optional process and activity ids.
 */
package com.valdador.pwfl.web.dto.archive;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.web.multipart.MultipartFile;

@Getter
@Setter
public class UploadFileDto {

    private MultipartFile file;
    private String description;
    private Long documentClassId;
    private Map<Long, Object> indexes;
    private String indexesJson;
    private boolean newVersion;
    private String processId;
    private String activityId;
    private boolean attachToClosedActivities;

}
