package com.talrarex.database.files;

import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;

public class FilesManager {

    /**
     * The archive file of that id, with the absolute folder of its current contents, or null.
     */
    public Files GetFile(Long fileId) {
        WfFile file = ServiceFactory.getFileService().getFile(fileId);
        return file == null ? null : new Files(Config.dataFolder().resolve(file.getPath()) + File.separator,
                file.getFileName(), file.getDescription());
    }
}
