/*
 * Copies documents from a local document class to a named class in a remote Workflow system, using
 * ArchiveServices calls, as a scheduled advanced task. CopyArchive reads the source class's
 * indexes and searches for documents between sFrom and sTo. It then resolves the remote class and
 * index identifiers, and for each document version decides from a remote existence check and
 * sAction whether to upload. A single changeParam flag records any failure. Only when it stays
 * true does the method find its own running scheduled task and move the stored start-of-range
 * parameter to this run's start time, with getListOfParams supplying that task's stored
 * parameters.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTasksMethods;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.util.DocumentData;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.archive.WfFileVersion;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;

@Deprecated(since="4.2", forRemoval = true)
public class CopyArchiveBetweenWorkflows extends AbstractAdvancedTask {
	
    /**
     * Class-wide logger; each catch block also writes the message to the inherited taskLog.
     */
    public static Logger log = Logger.getLogger(CopyArchiveBetweenWorkflows.class);
    
    
    /**
     * Runs one copy pass and returns nothing, so outcomes appear only in the logs and in the
     * stored parameter update. sKeys is a comma-separated list of source index names used for the
     * remote existence check, or ALL for every index. sFrom and sTo bound the search, and sTo also
     * accepts NOW. sAction is ALLVERSIONS, NEWVERSION or NEWFILE, matched case-insensitively.
     * sKeys, sTo and sAction are dereferenced without a null check once the source class has
     * indexes, so they must be non-null.
     */
    @AdvancedTask(name = "CopyArchive", description = "CopyArchive_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
    public void CopyArchive(
        @TaskParam(name = "advancedTask.paramName.sourceClassCABW", description = "advancedTask.paramDesc.sourceClassCABW") String sSourceClass,
        @TaskParam(name = "advancedTask.paramName.destClassCABW", description = "advancedTask.paramDesc.destClassCABW") String sDestClass,
        @TaskParam(name = "advancedTask.paramName.urlCABW", description = "advancedTask.paramDesc.urlCABW") String sURL,
        @TaskParam(name = "advancedTask.paramName.keysCABW", description = "advancedTask.paramDesc.keysCABW") String sKeys,
        @TaskParam(name = "advancedTask.paramName.fromCABW", description = "advancedTask.paramDesc.fromCABW") String sFrom,
        @TaskParam(name = "advancedTask.paramName.toCABW", description = "advancedTask.paramDesc.toCABW") String sTo,
        @TaskParam(name = "advancedTask.paramName.actionCABW", description = "advancedTask.paramDesc.actionCABW") String sAction,
        @TaskParam(name = "advancedTask.paramName.login", description = "advancedTask.paramDesc.loginCABW") final String sLogin,
        @TaskParam(name = "advancedTask.paramName.password", description = "advancedTask.paramDesc.passwordCABW") final String sPassword) {

        log.info("************************ CopyArchive(sSourceClass=" + sSourceClass + ", sDestClass=" + sDestClass + ", sURL=" + sURL + ", sKeys=" + sKeys
                    + ", sFrom=" + sFrom + ", sTo=" + sTo + ", sAction=" + sAction + ", sLogin=" + sLogin + ", sPassword=****) *************************");
        // Captured once and reused both for sTo when it is NOW and for the new start-of-range
        // value, so one run's end bound and the next run's start bound are the same instant.
        long startTime = (new Date()).getTime();
        // Cleared by any failed lookup, missing file or failed upload. A run that finds no
        // documents, meets an unknown action or skips an already present version leaves it true,
        // so the start-of-range parameter still advances.
        boolean changeParam = true;
        DocClassTable docClassTable;
        
        DBManagement dbm = new DBManagement();

        try {
            // A null class ends the run with changeParam false, leaving the stored range
            // unchanged.
            docClassTable = dbm.getDocClassByName(sSourceClass);
            if (docClassTable != null) {
                String docClassId = docClassTable.getId().toString();
                ArrayList<IndexTable> al = DBManagement.GetAllIndecies(docClassId);
                // A class with no indexes cannot be matched remotely, so the run ends as a
                // failure.
                if (al != null && al.size() > 0) {
                    // Every source index is a key with an empty string value. The map goes to
                    // SearchDocClass with the date range, and its size is later compared with the
                    // number of remote index identifiers.
                    HashMap hmIndecies = new HashMap();
                    String allKeys = "";
                    String destClassId = "";
                    // Joins the index names with commas and no trailing comma, e.g. indexes
                    // Number, Date and Client give "Number,Date,Client".
                    for (int i = 0; i < al.size(); i++) {
                        hmIndecies.put(al.get(i), "");
                        if (i != al.size() - 1) {
                            allKeys = allKeys + al.get(i).getIndexName() + ",";
                        } else {
                            allKeys = allKeys + al.get(i).getIndexName();
                        }
                    }
                    // ALL, in any case, replaces sKeys with every index name. Otherwise only the
                    // named indexes take part in the remote existence check.
                    if (sKeys.equalsIgnoreCase("ALL")) {
                        sKeys = allKeys;
                    }
                    // NOW becomes the run's start time in yyyy-MM-dd HH:mm:ss form, the same
                    // format later written back as the next start-of-range value.
                    if (sTo.equalsIgnoreCase("NOW")) {
                        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        sTo = sdf.format(new Date(startTime));
                    }
                    log.info("Szukanie dokumentow dodanych od dnia " + sFrom + " do dnia " + sTo);
                    ArrayList<DocumentData> listOfDocs = DBManagement.SearchDocClass(hmIndecies, docClassId, "admin", sFrom, sTo, 0, 0, 0, 0, 0L);
                    // Finding no documents is not a failure: changeParam stays true and the range
                    // still advances.
                    if (listOfDocs != null && listOfDocs.size() > 0) {
                        log.info("Znaleziona ilosc dokumentow: " + listOfDocs.size());
                        // PRZYGOTOWYWANIE IDENTYFIKATOROW INDEKSOW
                        log.info("Proces pobierania identyfikatorow indeksow z systemu Workflow " + sURL);
                        // A null array means the class list could not be fetched; each entry is
                        // split on ';' below into an identifier and a class name.
                        String docClassesIDs[] = ArchiveServices.GetDocClassesIDsWithNamesWS(sURL, sLogin, sPassword);
                        String indeciesIDs[] = null;
                        if (docClassesIDs != null) {
                            for (int i = 0; i < docClassesIDs.length; i++) {
                                // Each entry is expected as "id;name". The class name is matched
                                // case-insensitively and the first match wins. An entry without
                                // ';' makes idAndName[1] throw, ending the run through the outer
                                // catch.
                                String[] idAndName = docClassesIDs[i].split(";");
                                if (idAndName[1].equalsIgnoreCase(sDestClass)) {
                                    destClassId = idAndName[0];
                                    String[] destIndeciesIDs = ArchiveServices.GetIndeciesIDsWithNamesWS(sURL, idAndName[0], sLogin, sPassword);
                                    // A null index list is only logged here and the loop still
                                    // stops. indeciesIDs left null is what marks the run as failed
                                    // further down.
                                    if (destIndeciesIDs != null) {
                                        indeciesIDs = destIndeciesIDs;
                                    } else {
                                        log.info("Blad podczas pobierania identyfikatorow indeksow z systemu Workflow " + sURL);
                                    }
                                    break;
                                }
                            }
                            // SPRAWDZANIE CZY ISTNIEJE DOKUMENT
                            log.info("Proces sprawdzanie istnienia dokumentow w systemie Workflow " + sURL);
                            // indeciesIDs is null both when no remote class matched sDestClass and
                            // when its index lookup failed, and both cases end with the same
                            // logged error.
                            if (indeciesIDs != null) {
                                // The remote class must have exactly as many index identifiers as
                                // the source class has indexes. For example, 4 source indexes
                                // against 5 remote identifiers stop the whole copy before any
                                // document is sent.
                                if (indeciesIDs.length == hmIndecies.size()) {
                                    // A failure on one document clears changeParam but does not
                                    // stop the loop, so later documents are still copied unless an
                                    // exception ends the run.
                                    for (int i = 0; i < listOfDocs.size(); i++) {
                                        log.info("------> Analizowanie dokumentu numer: " + (i + 1));
                                        FilesManager fm = new FilesManager();
                                        String docId = String.valueOf(listOfDocs.get(i).getLDocumentId());
                                        Long fileIdMain = listOfDocs.get(i).getLFileId();
                                        log.info("Id znalezionego dokumentu: " + docId);
                                        log.info("Id pliku: " + fileIdMain.toString());
                                        // A null or empty version list skips the document with
                                        // changeParam false.
                                        List<WfFileVersion> fileVersionsList = ArchiveServices.GetAllVersionsOfFile(fileIdMain);
                                        int howManyVersions = 0;
                                        // ALLVERSIONS walks every version, while any other action
                                        // handles only the version at index 0. With three versions
                                        // and ALLVERSIONS, the loop visits indexes 2, 1, then 0.
                                        if (sAction.equalsIgnoreCase("ALLVERSIONS") && fileVersionsList != null) {
                                            howManyVersions = fileVersionsList.size();
                                        } else {
                                            howManyVersions = 1;
                                        }
                                        if (fileVersionsList != null && fileVersionsList.size() > 0) {
                                            for (int versionIndex = howManyVersions - 1; versionIndex >= 0; versionIndex--) {
                                                Long fileId = fileVersionsList.get(versionIndex).getFile().getId();
                                                // Index values always come from the file at index 0,
                                                // so every version of a document is checked and
                                                // uploaded under the same index values.
                                                Long fileIdForPrepareIndeciesFunc = fileVersionsList.get(0).getFile().getId();
                                                // WARTOSCI INDEKSOW DOKUMENTU ZE SPRAWDZANEGO SYSTEMU
                                                String prepareIndecies[] = ArchiveServices.PrepareIndeciesValuesForKeys(docClassId, fileIdForPrepareIndeciesFunc.toString(), sKeys);
                                                String sVersion = String.valueOf(fileVersionsList.get(versionIndex).getVersion());
                                                // A match yields the remote file identifier and no
                                                // match yields "-1". The remote system is asked once
                                                // per version.
                                                String foundFileId = ArchiveServices.CheckIfDocumentExistsWS(sURL, sDestClass, prepareIndecies, sLogin, sPassword);
                                                Files file = fm.GetFile(fileId);
                                                // Path and name are concatenated with no separator
                                                // added, so the stored path must already end with
                                                // one for the file to be found.
                                                java.io.File fileToCopy = new java.io.File(file.getPath() + file.getName());
                                                String sDescription = file.getDescription();
                                                if (fileToCopy.exists()) {
                                                    // WARTOSCI INDEKSOW DOKUMENTU ZE SPRAWDZANEGO SYSTEMU
                                                    String indeciesValuesForDocument[] = ArchiveServices.PrepareIndeciesValuesForKeys(docClassId, fileIdForPrepareIndeciesFunc.toString(), allKeys);
                                                    // TWORZENIE POWIAZAN IDENTYFIKATOROW Z WARTOSCIAMI INDEKSOW
                                                    Object asIndecies[] = ArchiveServices.ConnectIndexesWithIDs(indeciesIDs, indeciesValuesForDocument);
                                                    if (asIndecies != null) {
                                                        // A match under the sKeys values selects this
                                                        // branch; the three actions below differ only in
                                                        // whether and how the file is added next to the
                                                        // existing document.
                                                        if (!foundFileId.equalsIgnoreCase("-1")) {
                                                            // DOKUMENT O PODANYCH INDEKSACH ISTNIEJE
                                                            log.info("Dokument o fileId=" + fileId + " w obecnym systemie istnieje juz w systemie " + sURL + " w klasie " + sDestClass);
                                                            if (sAction.equalsIgnoreCase("ALLVERSIONS")) {
                                                                log.info("Sprawdzanie wersji dokumentu");
                                                                // Queried only under ALLVERSIONS; a null or empty
                                                                // answer counts as a failure for this version.
                                                                String ver = ArchiveServices.CheckVersionWS(sURL, foundFileId, sLogin, sPassword);
                                                                if (!Tools.isNullOrEmpty(ver)) {
                                                                    // Both versions must parse as integers; a
                                                                    // non-numeric value throws and ends the whole run
                                                                    // through the outer catch.
                                                                    int firstSysVer = Integer.valueOf(sVersion);
                                                                    int secondSysVer = Integer.valueOf(ver);
                                                                    // Uploads only when the remote copy is behind. For
                                                                    // example, local version 3 against remote 2 uploads,
                                                                    // while remote 3 or 4 skips without clearing
                                                                    // changeParam.
                                                                    if (secondSysVer < firstSysVer) {
                                                                        // DODAJ NOWA WERSJE
                                                                        int res = ArchiveServices.AddFileToArchiveWS(sURL, destClassId, asIndecies, fileToCopy, sDescription, sAction, sLogin, sPassword);
                                                                        if (res > 0) {
                                                                            log.info("Zapis pliku " + fileToCopy.getName() + " i indeksow do archiwum jako nowa wersja dokumentu w systemie Workflow " + sURL + " w klasie "
                                                                                            + sDestClass + " zakonczony powodzeniem");
                                                                        } else {
                                                                            log.info("Zapis pliku " + fileToCopy.getName() + " i indeksow do archiwum jako nowa wersja dokumentu w systemie Workflow " + sURL + " w klasie "
                                                                                            + sDestClass + " zakonczony niepowodzeniem");
                                                                            changeParam = false;
                                                                        }
                                                                    } else {
                                                                        // WERSJA JUZ ISTNIEJE - NIE DODAWAJ DOKUMENTU
                                                                        log.info("Obecna wersja dokumentu juz istnieje. Dokument nie bedzie dodany do archiwum w systemie " + sURL + " w klasie " + sDestClass);
                                                                    }
                                                                } else {
                                                                    log.info("Blad podczas pobierania wersji dokumentu z systemu " + sURL);
                                                                    changeParam = false;
                                                                }
                                                            } else if (sAction.equalsIgnoreCase("NEWVERSION")) {
                                                                // NEWVERSION uploads without any version comparison,
                                                                // so every run over the same range makes this call
                                                                // again.
                                                                int res = ArchiveServices.AddFileToArchiveWS(sURL, destClassId, asIndecies, fileToCopy, sDescription, sAction, sLogin, sPassword);
                                                                if (res > 0) {
                                                                    log.info("Zapis pliku " + fileToCopy.getName() + " i indeksow do archiwum jako nowa wersja dokumentu w systemie Workflow " + sURL + " w klasie "
                                                                                    + sDestClass + " zakonczony powodzeniem");
                                                                } else {
                                                                    log.info("Zapis pliku " + fileToCopy.getName() + " i indeksow do archiwum jako nowa wersja dokumentu w systemie Workflow " + sURL + " w klasie "
                                                                                    + sDestClass + " zakonczony niepowodzeniem");
                                                                    changeParam = false;

                                                                }

                                                            } else if (sAction.equalsIgnoreCase("NEWFILE")) {
                                                                // NEWFILE uploads even though a match was found,
                                                                // passing its action name on to AddFileToArchiveWS.
                                                                int res = ArchiveServices.AddFileToArchiveWS(sURL, destClassId, asIndecies, fileToCopy, sDescription, sAction, sLogin, sPassword);
                                                                if (res > 0) {
                                                                    log.info("Zapis pliku " + fileToCopy.getName() + " i indeksow do archiwum jako nowy dokument w systemie Workflow " + sURL + " w klasie " + sDestClass
                                                                                    + " zakonczony powodzeniem");
                                                                } else {
                                                                    log.info("Zapis pliku " + fileToCopy.getName() + " i indeksow do archiwum jako nowy dokument w systemie Workflow " + sURL + " w klasie " + sDestClass
                                                                                    + " zakonczony niepowodzeniem");
                                                                    changeParam = false;

                                                                }
                                                            } else {
                                                                // ZLE PODANY PARAMETR
                                                                log.info("Nieznana akcja. Dokument nie zostanie przekopiowany do systemu Workflow " + sURL);
                                                            }
                                                        } else {
                                                            // DOKUMENT O PODANYCH INDEKSACH NIE ISTNIEJE - DODAJ DOKUMENT
                                                            log.info("Dokument o fileId=" + fileId + " w obecnym systemie nie istnieje w systemie " + sURL + " w klasie " + sDestClass);

                                                            // With no match, the requested action is ignored and
                                                            // the file is always sent with NEWFILE.
                                                            int res = ArchiveServices.AddFileToArchiveWS(sURL, destClassId, asIndecies, fileToCopy, sDescription, "NEWFILE", sLogin, sPassword);
                                                            if (res > 0) {
                                                                log.info("Zapis pliku " + fileToCopy.getName() + " i indeksow do archiwum w systemie Workflow " + sURL + " w klasie " + sDestClass + " zakonczony powodzeniem");
                                                            } else {
                                                                log.info("Zapis pliku " + fileToCopy.getName() + " i indeksow do archiwum w systemie Workflow " + sURL + " w klasie " + sDestClass
                                                                                + " zakonczony niepowodzeniem");
                                                                changeParam = false;
                                                            }
                                                        }
                                                    } else {
                                                        // DO SYSTEMU WORKFLOW NIE ZOSTANIE DOSTARCZONY DOKUMENT
                                                        log.info("Blad podczas tworzenia powiazan identyfikatorow indeksow z systemu " + sURL + " z wartosciami indeksow z obecnego systemu");
                                                        changeParam = false;
                                                    }
                                                } else {
                                                    // A missing local file clears changeParam but moves
                                                    // on to the next version.
                                                    log.info("Plik " + fileToCopy.toString() + " nie istnieje");
                                                    changeParam = false;
                                                }
                                            }
                                        } else {
                                            log.info("Blad podczas pobierania wersji pliku o identyfikatorze " + fileIdMain.toString());
                                            changeParam = false;
                                        }
                                    }
                                } else {
                                    log.info("Niezgodnosc ilosci indeksow w klasie " + sSourceClass + " i klasie " + sDestClass + " w systemie " + sURL);
                                    changeParam = false;
                                }
                            } else {
                                log.info("Blad podczas pobierania identyfikatorow indeksow z systemu Workflow " + sURL);
                                changeParam = false;
                            }
                        } else {
                            log.info("Blad podczas pobierania identyfikatorow klas dokumentow z systemu Workflow " + sURL);
                            changeParam = false;
                        }

                    } else {
                        log.info("Brak dokumnetow w klasie dokumentow " + sSourceClass + " z okresu od " + sFrom + " do " + sTo);
                    }
                } else {
                    log.info("Klasa dokumentow " + sSourceClass + " nie posiada indeksow");
                    changeParam = false;
                }
            } else {
                log.info("Klasa zrodlowa dokumentow " + sSourceClass + " nie istnieje w systemie. Stworz ja lub popraw parametry zadania");
                changeParam = false;
            }
            // Only a run with no recorded failure moves the range forward. Otherwise the stored
            // sFrom is kept, so the next run searches the same period again.
            if (changeParam) {
                try {
                    List<ScheduledTasksTable> listOfScheduledTasksTable = ScheduledTasksMethods.getAllScheduledTasks();
                    // AKTUALNE ZADANIE ZAPLANOWANE
                    String thisFunctionName = "";
                    // Element 0 of the current thread's stack is normally getStackTrace itself and
                    // element 1 is this method, so thisFunctionName becomes CopyArchive.
                    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                    if (stackTrace != null && stackTrace.length > 1) {
                        thisFunctionName = stackTrace[1].getMethodName();
                    }
                    String thisPackageName = CopyArchiveBetweenWorkflows.class.getPackage().getName();
                    String thisClassName = CopyArchiveBetweenWorkflows.class.getName();
                    // getName is fully qualified, so only the simple name is kept; adding
                    // thisPackageName back below rebuilds the qualified name to compare with the
                    // stored class name.
                    if (thisClassName.lastIndexOf('.') > 0) {
                        thisClassName = thisClassName.substring(thisClassName.lastIndexOf('.') + 1);
                    }
                    // The key is package, simple class name and method, e.g.
                    // "com.talrarex.CUF.util.PlannedExternalTask.CopyArchiveBetweenWorkflows.CopyArchive".
                    // It is compared case-insensitively with class_name + "." + method_name of
                    // each stored task.
                    String task = thisPackageName + "." + thisClassName + "." + thisFunctionName;
                    if (listOfScheduledTasksTable != null) {
                        for (ScheduledTasksTable scheduledTasksTable : listOfScheduledTasksTable) {
                            if (scheduledTasksTable != null) {
                                String className = scheduledTasksTable.getClass_name();
                                String methodName = scheduledTasksTable.getMethod_name();
                                String taskStr = className + "." + methodName;
                                boolean processing = scheduledTasksTable.getIs_processing();
                                // Only a stored task marked as processing and naming this class
                                // and method is updated, and the first such task ends the search
                                // even if none of its parameters matched.
                                if (processing && task.equalsIgnoreCase(taskStr)) {
                                    long taskId = scheduledTasksTable.getId();
                                    List<ScheduledTasksParametersTable> listOfParams = this.getListOfParams(taskId);
                                    if (listOfParams != null) {
                                        for (ScheduledTasksParametersTable scheduledTasksParametersTable : listOfParams) {
                                            if (scheduledTasksParametersTable != null) {
                                                int pos = scheduledTasksParametersTable.getParameter_position();
                                                String value = scheduledTasksParametersTable.getParameter_value();
                                                if (value != null) {
                                                    // The parameter at position 4 whose value equals
                                                    // this run's sFrom, ignoring case, is taken as the
                                                    // start-of-range parameter. If the stored value
                                                    // differs from sFrom, nothing is rewritten.
                                                    if (value.equalsIgnoreCase(sFrom) && pos == 4) {
                                                        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                                        // Uses startTime, not the current time, so documents
                                                        // added while this run was working fall inside the
                                                        // next run's window.
                                                        String oneParamValue = sdf.format(new Date(startTime));
                                                        scheduledTasksParametersTable.setParameter_value(oneParamValue);
                                                        // Persists the one changed row; the break below
                                                        // keeps any later parameter with the same value from
                                                        // being changed.
                                                        ScheduledTasksMethods.changeScheduledTaskParameter(scheduledTasksParametersTable);
                                                        log.info("Zmieniono parametr wykonywania zadania zaplanowanego CopyArchive. Parametr od kiedy szukac dokumenty zmieniony na czas rozpoczecia wykonywania zadania: "
                                                                        + oneParamValue);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failed parameter update is only logged. Uploads already made stay in place
                    // and the duration is still logged.
                    taskLog.info(e.getMessage());
                    log.error(e.getMessage(), e);
                }

            }
        } catch (Exception e) {
            // Any exception from the copy, such as a class entry without ';' or a non-numeric
            // version, stops the remaining documents and skips the parameter update.
            taskLog.info(e.getMessage());
            log.error(e.getMessage(), e);
        }
        // Reached on every path, including after a caught exception, so each run logs its
        // duration.
        long stopTime = (new Date()).getTime();
        log.info("Czas wykonywania zadania zaplanowanego CopyArchive: " + CUFTools.plannedTaskDuration(stopTime - startTime));
    }
    
    
    
    /**
     * Loads every parameter row whose scheduled_task_id equals id, inside its own session and
     * transaction, and closes the session in finally. It returns null when the session is null or
     * closed, or when the query throws; the caller treats null as having no parameters to update.
     */
    private List<ScheduledTasksParametersTable> getListOfParams(long id) {
        List<ScheduledTasksParametersTable> result = null;
        org.hibernate.Session session = null;
        org.hibernate.Transaction transaction = null;

        try {
            session = HibernateUtil.getSession();
            if (session == null || !session.isOpen()) {
                throw new HibernateException("Sesja jest null lub zamknieta!");
            }
            transaction = session.beginTransaction();

            result = session.createQuery("from ScheduledTasksParametersTable where scheduled_task_id=:ident").setParameter("ident", id).list();

            transaction.commit();
        } catch (HibernateException e) {
            taskLog.info(e.getMessage());
            log.error(e.getMessage(), e);
        } catch (Exception e) {
            taskLog.info(e.getMessage());
            log.error(e.getMessage(), e);
        } finally {
            if (session != null) {
                if (session.isOpen()) {
                    session.close();
                }
            }
        }
        return result;
    }
    
}
