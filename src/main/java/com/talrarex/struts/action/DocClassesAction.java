/*
 * Lists the document classes a logged-in user may use, with names and descriptions replaced by
 * their translations, and keeps the page size in the request for the list view. For each class
 * from DocumentClassService, getUserDocClasses checks a per-class right on its own database
 * connection. With no sub-right it accepts results 0 and 1. With a sub-right it accepts only 0.
 * GetDocClassesForRelease does a similar filter on the release-archive right over the DBManagement
 * class list and fills in each class's directory name from a map of all directories.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DocClassesAction extends Action {
    public static Logger log = Logger.getLogger(DocClassesAction.class);
    /**
     * This instance supplies translations, while getUserDocClasses gets its class list from a new
     * ServiceFactory call each time.
     */
    private DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();

    /**
     * An empty suffix checks the class's base right, where results 0 and 1 are both accepted.
     */
    public List<DocumentClass> GetDocClasses(HttpServletRequest request,String sUserName)
    {
        return getUserDocClasses(request, sUserName, "");
    }

    /**
     * Prefixes the sub-right with ".", so "view" checks the class path followed by ".view".
     * Because the suffix is then never blank, only a result of 0 is accepted, even when
     * partRightType is empty.
     */
    public List<DocumentClass> getDocClasses(HttpServletRequest request, String sUserName, String partRightType){
        return getUserDocClasses(request, sUserName, "." + partRightType);
    }
    
    private List<DocumentClass> getUserDocClasses(HttpServletRequest request,String sUserName, String partRightType) {
        log.info("GetDocClasses");
        
        List<DocumentClass> userDocClasses = new ArrayList<>();
        
        // A null list from the service gives an empty result, not an exception.
        List<DocumentClass> allDocClasses = ServiceFactory.getDocumentClassService().getAll();
        if(allDocClasses != null){
            for(DocumentClass docClassTable : allDocClasses){
            	int rightResult = getRightResult(docClassTable, sUserName, partRightType);
                // The blank test on the suffix chooses the acceptance rule: strict (0 only) for
                // sub-rights, and lenient (0 or 1) for the base right.
                if (StringUtils.isNotBlank(partRightType)) {
                	if (rightResult == 0) {
                		userDocClasses.add(completeDocument(docClassTable));
                	}
                } else {
                	if (rightResult == 0 || rightResult == 1) {
                		userDocClasses.add(completeDocument(docClassTable));
                	}
                }
            }
        }
        
        return userDocClasses;
    }

    private int getRightResult(DocumentClass docClassTable, String sUserName, String partRightType) {
    	// Stays -1 when the connection or the check throws SQLException. Neither acceptance rule
    	// takes -1, so that class is left out.
    	int iConection = -1;
        Connection connection = null;
        try {
        	connection = DBUtils.connectToDB();
        	// The right name is built from the class id and then extended with the suffix as
        	// given, including its leading ".".
        	String rightType = RightTreeBuilder.builder().system().archive().docClasses().custom(docClassTable.getId()).build() + partRightType;
            iConection = Authorization.checkRight(connection, rightType, sUserName, false, false);
        } catch (SQLException e) {
            log.error("Error while checking rights");
        } finally {
            DBUtils.closeConnection(connection);
        }
        return iConection;
    }

    /**
     * Overwrites name and description on the object returned by the service with their
     * translations, and returns that same object.
     */
    private DocumentClass completeDocument(DocumentClass docClassTable) {
        docClassTable.setName(documentClassService.getDocumentClassTranslation(docClassTable.getId(), TranslatedFieldType.NAME));
        docClassTable.setDescription(documentClassService.getDocumentClassTranslation(docClassTable.getId(), TranslatedFieldType.DESCRIPTION));
        return docClassTable;
    }

    public ArrayList GetDocClassesForRelease(HttpServletRequest request,String sUserName) {
        log.info("GetDocClassesForRelease");

        DBManagement dbm = new DBManagement(request);
        ArrayList alDocClasses = dbm.GetAllDocClasses();
        
        final ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
        final List<Directory> dirs = as.getAllDirectories();
        
        ArrayList alOutDocClasses = new ArrayList();
        
        // Directories are keyed by the string form of their id so that each class's directory id
        // string can be looked up directly.
        HashMap<String,Directory> hmDirectories = new HashMap<String,Directory>(); 
        
        for(int i=0;i<dirs.size();i++)
        {
        	Directory dirTable = dirs.get(i);
        	hmDirectories.put( dirTable.getId().toString(), dirTable);
        }        
        
        if (alDocClasses != null) {
            for (int i = 0; i < alDocClasses.size(); i++) {
                DocClassTable docClassTable = (DocClassTable) alDocClasses.get(i);
                
                // A separate connection is opened and closed for each class, around one check of
                // its release-archive right.
                int iConection = -1;
                Connection connection = null;
                try
                {
                	connection = DBManagement.ConnectToDB();
                	final String rightLevel = RightTreeBuilder.builder().system().archive().docClasses().custom(docClassTable.getId()).release().archive().build();
                	iConection = Authorization.CheckRight(rightLevel, sUserName,false,connection);
                }
                finally { DBManagement.CloseConnection(connection); }
                
                // Classes with a result of 0 or 1 are kept and get their directory name set from
                // the map built above.
                if(iConection==0 || iConection==1)
                {
                	String sDocClassDirId = docClassTable.getDocClassDirectoryId().toString();
                	Directory directoriesTable = hmDirectories.get(sDocClassDirId);
                	
                	docClassTable.setDocClassDirectoryName(directoriesTable.getDirectoryName());
                	
                	alOutDocClasses.add(docClassTable);                	
                }

            }
        }
        log.info("GetDocClassesForRelease OK");
        return alOutDocClasses;
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        log.info("******************************DocClassesAction********************");
        HttpSession session = request.getSession(false);
        // Without a logged-in user the request goes to "welcome", not "disconnect".
        if (session == null || session.getAttribute("username") == null) {
            return mapping.findForward("welcome");
        }
        String sUserName = (String) session.getAttribute("username");
        // The user's page size goes into the request next to the list, for paging in the view.
        int iPageSize = UsersManagement.getUserDefinedPageSize(sUserName);
        List<DocumentClass> alDocClasses = GetDocClasses(request,sUserName);
        log.info("alDocClasses size:"+alDocClasses.size());
        request.setAttribute("alDocClasses", alDocClasses);
        request.setAttribute("iPageSize", iPageSize);
        return mapping.findForward("showDocClasses");
    }

}
