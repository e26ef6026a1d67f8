/*
 * Gives code that Spring does not create the user, user settings, document class, archive storage
 * and file service beans. Each getter asks SpringContext for its bean on every call. None of them
 * can be called before SpringContext has received the application context, since its static
 * context is null until then.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileService;

import lombok.experimental.UtilityClass;

/**
 * Static access to the services, for code that Spring does not create.
 */
@UtilityClass
public class ServiceFactory {

    public static UserService getUserService() {
        return SpringContext.getBean(UserService.class);
    }

    public static DocumentClassService getDocumentClassService() {
        return SpringContext.getBean(DocumentClassService.class);
    }

    public static ArchiveStorageService getArchiveStorageService() {
        return SpringContext.getBean(ArchiveStorageService.class);
    }

    public static UserSettingsService getUserSettingsService() {
        return SpringContext.getBean(UserSettingsService.class);
    }

    public static FileService getFileService() {
        return SpringContext.getBean(FileService.class);
    }
}
