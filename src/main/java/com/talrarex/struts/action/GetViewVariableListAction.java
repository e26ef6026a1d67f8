/*
 * Builds the list of active columns of one saved advanced-search view, each paired with a display
 * label, for the showViewVariableList page. Fixed system field names get localized labels from a
 * map built with I18N. Process variables are named through the id-to-name map of the process
 * definition that the view's procDefId row points to. Rows are read from DBManagement for the
 * viewId parameter and turned into VariableDistinguishTable entries, and any exception is logged
 * and sent to the disconnect forward.
 */
package com.talrarex.struts.action;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;
import com.talrarex.util.Tools;
import com.talrarex.util.workflowData.ProcessData;
import com.valdador.pwfl.distinction.VariableDistinguishTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Deprecated(since = "4.2", forRemoval = true)
public class GetViewVariableListAction extends Action {

  public static Logger log = Logger.getLogger(GetViewVariableListAction.class);

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form,
    HttpServletRequest request, HttpServletResponse response) {


    I18N oMessage = new I18N(request);
    log.info("******************************GetViewVariableListAction********************");
    try {
      String sViewId=  request.getParameter("viewId");

      // Keys are the system field names a view row may carry; any other name is treated as a
      // process variable once a process map has been loaded.
      HashMap<String, String> hmNameProcVar= new HashMap<String, String>();
      
      hmNameProcVar.put("procDefId", oMessage.getString("n_a"));
      hmNameProcVar.put("processType", oMessage.getString("Typ_procesu"));
      hmNameProcVar.put("procName", oMessage.getString("Nazwa_procesu"));
      hmNameProcVar.put("procDescr", oMessage.getString("Opis_procesu"));
      hmNameProcVar.put("procInitiator", oMessage.getString("Inicjator"));
      hmNameProcVar.put("procStateSelect", oMessage.getString("Status_procesu"));
      hmNameProcVar.put("realizationPercent", oMessage.getString("Procent_realizacji"));
      hmNameProcVar.put("procStart", oMessage.getString("Data_rozpoczecia"));
      hmNameProcVar.put("procFinish", oMessage.getString("Data_zakonczenia"));
      hmNameProcVar.put("processDeadline", oMessage.getString("Przekroczenie_terminu_w_dn"));
      hmNameProcVar.put("taskName", oMessage.getString("Nazwa_zadania"));
      hmNameProcVar.put("taskStateSelect", oMessage.getString("Status_zadania"));
      hmNameProcVar.put("taskUser", oMessage.getString("Wykonawca"));
      hmNameProcVar.put("taskStart", oMessage.getString("Data_rozpoczecia"));
      hmNameProcVar.put("taskFinish", oMessage.getString("Data_zakonczenia"));
      hmNameProcVar.put("taskDeadline", oMessage.getString("Przekroczenie_terminu_zadania_w_dn"));
      hmNameProcVar.put("onlyActiveTask", oMessage.getString("Tylko_zadania_do_wykonania"));
      hmNameProcVar.put("onlyLoggedUserTask", oMessage.getString("Tylko_moje_zadania"));
      hmNameProcVar.put("taskDeadlineName", oMessage.getString("Nazwa_terminu_ostatecznego"));
      hmNameProcVar.put("resultsInOneRow", oMessage.getString("Wyswietl_wyniki_zmiennych__tabelarycznych_w_jednym_wierszu"));


      ArrayList<VariableDistinguishTable> alViewVariableList = new ArrayList<>();
      DBManagement dbm = new DBManagement();
      dbm.getUserSearchView(sViewId);
      ArrayList<AdvanceSearchVariableTable>  alAdvVariables= dbm.GetAllAdvanceSearchVariableInView(sViewId);
      String sProcessDefId="";
      Map<String, Object> mapProcessVariable=null;
      // Rows are scanned in the order returned, and the process map is only set when the procDefId
      // row is reached, so active process variables before it fall into the system branch below.
      for (int i = 0; i < alAdvVariables.size(); i++) {
        AdvanceSearchVariableTable advSearchVariable = alAdvVariables.get(i);
        // Extra rows are skipped entirely: they are neither listed nor used to find the process
        // definition.
        if (!advSearchVariable.isExtra())
        {
          String sVariableId=advSearchVariable.getName();
          // The procDefId row both loads the process map and, if active, is listed itself with its
          // system label, since procDefId is also a system key.
          if (advSearchVariable.getName().compareToIgnoreCase("procDefId")==0)
          {
            sProcessDefId=advSearchVariable.getValue();
            // A blank definition id keeps whatever map was loaded earlier, which stays null if
            // none was.
            if (!Tools.isNullOrEmpty(sProcessDefId))
            {
              mapProcessVariable=ProcessData.getProcessVariableIdNameMap(sProcessDefId);
            }
          }
          // Only rows whose active flag equals on, ignoring case, are listed; a null flag counts
          // as inactive.
          if ((advSearchVariable.getActive() != null) && (advSearchVariable.getActive().compareToIgnoreCase("on")==0))
          {
            if (!hmNameProcVar.containsKey(sVariableId) && mapProcessVariable!=null)
            {
              // A variable id absent from the process map gets a null label.
              String sVariableName=(String)mapProcessVariable.get(sVariableId);
              VariableDistinguishTable variable =new VariableDistinguishTable(sViewId, sVariableId, sVariableName,
                              null, null, null, null, null);            
              alViewVariableList.add(variable);
            }
            else // system variable
            {
              // For a non-system id with no process map loaded, this lookup yields a null label.
              String value= hmNameProcVar.get(sVariableId);
              VariableDistinguishTable variable =new VariableDistinguishTable(sViewId, sVariableId, value,
                              null, null, null, null, null);            
              alViewVariableList.add(variable);
            }
          }
        }
      }

      //znalezienie zmiennych procesowych i wyswietlenie ich
      request.setAttribute("viewVariableList",alViewVariableList);
      return mapping.findForward("showViewVariableList");
    } catch (Exception e) {
      // Any failure, including a database error, ends on disconnect rather than an error page,
      // after the stack trace is logged.
      log.error(e.getMessage(), e);
      return mapping.findForward("disconnect");
    }

  }
}
