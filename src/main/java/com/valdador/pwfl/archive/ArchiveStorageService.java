package com.valdador.pwfl.archive;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The devices and directories where the archive keeps its files.
 */
@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class ArchiveStorageService {

    private final SessionFactory sessionFactory;

    public List<Directory> getAllDirectories() {
        return sessionFactory.getCurrentSession().createQuery("from Directory order by id", Directory.class).list();
    }

    /**
     * The directory of that id, or null.
     */
    public Directory getDirectory(Long id) {
        return id == null ? null : sessionFactory.getCurrentSession().get(Directory.class, id);
    }
}
