/*
 * Keeps each custom file as a database row holding its name and creation date. Its contents are a
 * file named by its id in the data folder's customfiles directory. Creating a file only adds the
 * row; the contents file appears once a CustomFile's output stream writes it. Deleting removes
 * both the row and the file.
 */
package com.valdador.pwfl.customfile;

import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.customfile.dao.CustomFileEntity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The system's own files, with their contents in the data folder's "customfiles", by id.
 */
@Service
@RequiredArgsConstructor
@Transactional
public class CustomFileService {

    private final SessionFactory sessionFactory;

    /**
     * A new empty file of that name.
     *
     * @return its id
     */
    public Long createNewFile(String fileName) {
        CustomFileEntity file = new CustomFileEntity();
        file.setFileName(fileName);
        file.setCreationDate(new Date());
        sessionFactory.getCurrentSession().persist(file);
        // The id is generated on persist, so it can be read right after.
        return file.getId();
    }

    @Transactional(readOnly = true)
    public CustomFile getFile(Long id) {
        CustomFileEntity file = sessionFactory.getCurrentSession().get(CustomFileEntity.class, id);
        // The id must exist; an unknown id makes get return a null entity.
        return new CustomFile(file.getId(), file.getFileName(), content(id));
    }

    public void changeFileName(Long id, String fileName) {
        sessionFactory.getCurrentSession().get(CustomFileEntity.class, id).setFileName(fileName);
    }

    public void deleteFile(Long id) {
        sessionFactory.getCurrentSession().remove(sessionFactory.getCurrentSession().get(CustomFileEntity.class, id));
        try {
            // A contents file that was never written is no error here.
            Files.deleteIfExists(content(id));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path content(Long id) {
        return Config.dataFolder().resolve("customfiles").resolve(id.toString());
    }
}
