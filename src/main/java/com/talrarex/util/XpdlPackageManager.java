/*
 * Reads the XPDL files of the processes folder into packages with their processes, activities and
 * data fields, and finds the package that defines a process id. The parsed list is kept in the
 * singleton and rebuilt during a lookup whenever a fingerprint of the files changes; otherwise
 * lookups reuse it.
 */
package com.talrarex.util;

import com.valdador.pwfl.config.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The process definitions of the XPDL files ("*.xpdl") in the data folder's "processes" folder,
 * read again when the files change.
 */
public final class XpdlPackageManager {

    private static final XpdlPackageManager INSTANCE = new XpdlPackageManager();

    private List<Package> packages = List.of();
    /**
     * Modification times and counts are never negative, so -1 forces a read on the first lookup.
     */
    private long readAt = -1;

    private XpdlPackageManager() {
    }

    public static XpdlPackageManager getInstance() {
        return INSTANCE;
    }

    public static Path processFolder() {
        return Config.dataFolder().resolve("processes");
    }

    /**
     * The package that defines the process, or null.
     */
    public Package getPackageByProcessDefinitionId(String processDefId) {
        // Files are sorted by path, so when two packages define the same id, the one from the
        // first file wins.
        return packages().stream().filter(p -> p.getWorkflowProcess(processDefId) != null).findFirst().orElse(null);
    }

    /**
     * Synchronized so that packages and readAt change together and concurrent lookups do not parse
     * twice.
     */
    private synchronized List<Package> packages() {
        List<Path> files = files();
        // Touching, adding or removing a file changes this sum; for example, two files modified at
        // 1000 and 2000 give 3002.
        long version = files.stream().mapToLong(file -> file.toFile().lastModified()).sum() + files.size();
        if (version != readAt) {
            packages = files.stream().map(XpdlPackageManager::read).toList();
            readAt = version;
        }
        return packages;
    }

    private static List<Path> files() {
        // A missing folder gives no packages, so lookups return null instead of failing.
        if (!Files.isDirectory(processFolder())) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(processFolder())) {
            return files.filter(file -> file.toString().endsWith(".xpdl")).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Package read(Path file) {
        try (InputStream xml = Files.newInputStream(file)) {
            DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness lets the "*" namespace lookups below match elements whatever
            // their namespace.
            parserFactory.setNamespaceAware(true);
            Element root = parserFactory.newDocumentBuilder().parse(xml).getDocumentElement();
            Package xpdlPackage = new Package(root.getAttribute("Id"));
            NodeList processes = root.getElementsByTagNameNS("*", "WorkflowProcess");
            for (int i = 0; i < processes.getLength(); i++) {
                Element processElement = (Element) processes.item(i);
                WorkflowProcess process = new WorkflowProcess(processElement.getAttribute("Id"), processElement.getAttribute("Name"));
                // Searches all descendants of the process element, not only its direct children.
                NodeList activities = processElement.getElementsByTagNameNS("*", "Activity");
                for (int j = 0; j < activities.getLength(); j++) {
                    Element activity = (Element) activities.item(j);
                    process.getActivities().add(new Activity(activity.getAttribute("Id"), activity.getAttribute("Name")));
                }
                NodeList dataFields = processElement.getElementsByTagNameNS("*", "DataField");
                for (int j = 0; j < dataFields.getLength(); j++) {
                    Element dataField = (Element) dataFields.item(j);
                    process.add(new DataField(dataField.getAttribute("Id"), dataField.getAttribute("Name")));
                }
                xpdlPackage.add(process);
            }
            return xpdlPackage;
        } catch (Exception e) {
            // A failure in any file propagates out of packages() before packages and readAt are
            // assigned, so the next lookup reads all the files again.
            throw new IllegalStateException("Cannot read the process definitions of " + file, e);
        }
    }
}
