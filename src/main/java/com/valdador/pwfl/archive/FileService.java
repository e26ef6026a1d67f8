package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.exception.DocumentNotFoundException;
import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.i18n.MessageHelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Files of the archive, with their contents in the data folder.
 */
@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class FileService {

    private final SessionFactory sessionFactory;

    /**
     * Where the current contents of the file are.
     *
     * @throws DocumentNotFoundException for an unknown file
     */
    public Path getContent(Long fileId) {
        return Path.of(existingFile(sessionFactory.getCurrentSession(), fileId).getFullPath());
    }

    /**
     * The file of that id, or null.
     */
    public WfFile getFile(Long fileId) {
        return sessionFactory.getCurrentSession().get(WfFile.class, fileId);
    }

    /**
     * Deletes the file, its versions and the document that holds it, with their contents.
     *
     * @throws DocumentNotFoundException for an unknown file
     */
    @Transactional
    public void deleteFile(Long fileId) {
        Session session = sessionFactory.getCurrentSession();
        WfFile file = existingFile(session, fileId);
        List<WfFileVersion> versions = session.createQuery("from WfFileVersion where file = :file", WfFileVersion.class)
                .setParameter("file", file).list();
        session.createQuery("from WfDocument where file = :file", WfDocument.class)
                .setParameter("file", file).list().forEach(session::remove);
        versions.forEach(session::remove);
        session.remove(file);
        session.flush();
        try {
            for (WfFileVersion version : versions) {
                Files.deleteIfExists(Config.dataFolder().resolve(version.getPath() + version.getName()));
            }
            Files.deleteIfExists(Path.of(file.getFullPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private WfFile existingFile(Session session, Long fileId) {
        WfFile file = session.get(WfFile.class, fileId);
        if (file == null) {
            throw new DocumentNotFoundException(MessageHelper.getMessage("Nie_znaleziono_pliku", fileId));
        }
        return file;
    }
}
