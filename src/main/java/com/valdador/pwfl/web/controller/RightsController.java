/*
 * Answers rights questions over REST. Three endpoints build a dotted right level for a document
 * class with RightTreeBuilder and check it against the logged-in user through
 * Authorization.checkRight. The partial endpoint runs inside one Hibernate transaction and works
 * for a named user or group. It reads the stored right hierarchies under the document-class and
 * link subtrees and under eight process subtrees. It then turns the trailing id of each level into
 * a translated display name and returns one section for each group that is not empty.
 */
package com.valdador.pwfl.web.controller;

import com.talrarex.database.authorization.Right;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.authorization.RightsManager;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "rights")
@Api(tags = {"others"})
public class RightsController {

	@Autowired
	DocumentClassService documentClassService;

	@Autowired
	LinkService linkService;

	@Autowired
	ProcessService ps;
	@Autowired
	HibernateTransactionManager htm;

    @ApiOperation(value = "", hidden = true)
	@ResponseBody
	@GetMapping(value = "documentclass/{documentClassId}/release/archive")
	public Boolean hasDocumentClass(@PathVariable Long documentClassId) {
		// The right is checked for the user bound to the current session, never for a user named
		// by the caller.
		String userName = SessionUtils.getLoggedUserName();
		// The level path is system, archive, the document classes node with this id as its custom
		// segment, release, then archive again.
		String rightLevel = RightTreeBuilder.builder()
				.system()
				.archive()
					.docClasses().custom(documentClassId)
					.release()
				.archive()
				.build();
		// A result other than -1 counts as holding the right, so the endpoint answers true.
		int rights = Authorization.checkRight(rightLevel, userName, false, false);
		return rights != -1;
	}

	@ApiOperation(value = "", hidden = true)
	@ResponseBody
	@GetMapping(value = "documentclass/{documentClassId}/modify")
	public Boolean hasDocumentClassModifyRights(@PathVariable Long documentClassId) {
		String userName = SessionUtils.getLoggedUserName();
		// This is the same check as hasDocumentClass, but the path ends at the modify node
		// directly under the document class.
		String rightLevel = RightTreeBuilder.builder()
				.system()
				.archive()
				.docClasses().custom(documentClassId)
				.modify()
				.build();
		int rights = Authorization.checkRight(rightLevel, userName, false, false);
		return rights != -1;
	}

	@ApiOperation(value = "", hidden = true)
	@ResponseBody
	@GetMapping(value = "documentclass/{documentClassId}/delete")
	public Boolean hasDocumentClassDeleteRights(@PathVariable Long documentClassId) {
		String userName = SessionUtils.getLoggedUserName();
		// This is the same check again, ending at the delete node under the document class.
		String rightLevel = RightTreeBuilder.builder()
				.system()
				.archive()
				.docClasses().custom(documentClassId)
				.delete()
				.build();
		int rights = Authorization.checkRight(rightLevel, userName, false, false);
		return rights != -1;
	}

	@ApiOperation(value = "Downloading information about authority levels",
				notes = "Returns a list of permissions to processes (system.workflow.processes level), " +
						"to archive documents (system.archive.docclasses level), to archive document sets ('system.archive.links level). <br>",
				nickname = "others")
	@ResponseBody
	@GetMapping(value = "partial")
	public List<PartialRightDto> checkPartialRights(
			@ApiParam(value = "User or user group name", required = true) @RequestParam final String resourceName,
			@ApiParam(value = "If true, the resourceName parameter contains the group name, if false it contains the user name", required = true) @RequestParam final Boolean isGroup) {
		// All the queries below share one transaction, so that getCurrentSession has a session
		// bound to it; whatever the lambda returns becomes the endpoint's result.
		TransactionTemplate tt = new TransactionTemplate(htm);
		return tt.execute(status -> {
			Session session = htm.getSessionFactory().getCurrentSession();
			// Each query passes resourceName and isGroup to RightsManager unchanged. Every
			// returned Right is used later only through its dotted level string.
			List<Right> docClassesRights = RightsManager.getRightHierarchy(session, resourceName, isGroup,
					RightTreeBuilder.builder().system().archive().docClasses().custom("").build());
			List<Right> linksRights = RightsManager.getRightHierarchy(session, resourceName, isGroup,
					RightTreeBuilder.builder().system().archive().links().custom("").build());
			// Rights from the eight process subtrees are merged into one list. The same process id
			// can therefore appear several times, and getProcessesName collapses those repeats.
			List<Right> processesRights = new ArrayList<>();

			processesRights.addAll(RightsManager.getRightHierarchy(session, resourceName, isGroup,
					RightTreeBuilder.builder().system().workflow().processes().create().custom("").build()));
			processesRights.addAll(RightsManager.getRightHierarchy(session, resourceName, isGroup,
					RightTreeBuilder.builder().system().workflow().processes().view().custom("").build()));
			processesRights.addAll(RightsManager.getRightHierarchy(session, resourceName, isGroup,
					RightTreeBuilder.builder().system().workflow().processes().delete().custom("").build()));
			processesRights.addAll(RightsManager.getRightHierarchy(session, resourceName, isGroup,
					RightTreeBuilder.builder().system().workflow().processes().stats().custom("").build()));
			processesRights.addAll(RightsManager.getRightHierarchy(session, resourceName, isGroup,
					RightTreeBuilder.builder().system().workflow().processes().history().custom("").build()));
			processesRights.addAll(RightsManager.getRightHierarchy(session, resourceName, isGroup,
					RightTreeBuilder.builder().system().workflow().processes().historyComments().custom("").build()));
			processesRights.addAll(RightsManager.getRightHierarchy(session, resourceName, isGroup,
					RightTreeBuilder.builder().system().workflow().processes().processDashboard().custom("").build()));
			processesRights.addAll(RightsManager.getRightHierarchy(session, resourceName, isGroup,
					RightTreeBuilder.builder().system().workflow().processes().processVisibility().custom("").build()));

			// A section is added only when its list is not empty. The response thus holds zero to
			// three entries, always in the order docclasses, links, processes.
			List<PartialRightDto> partialRights = new ArrayList<>();

			if (CollectionUtils.isNotEmpty(docClassesRights)) {
				PartialRightDto partialRight = new PartialRightDto();
				partialRight.setSection("docclasses");
				partialRight.setDetails(getDocumentClassesName(docClassesRights));
				partialRights.add(partialRight);
			}
			if (CollectionUtils.isNotEmpty(linksRights)) {
				PartialRightDto partialRight = new PartialRightDto();
				partialRight.setSection("links");
				partialRight.setDetails(getLinksName(linksRights));
				partialRights.add(partialRight);
			}
			if (CollectionUtils.isNotEmpty(processesRights)) {
				PartialRightDto partialRight = new PartialRightDto();
				partialRight.setSection("processes");
				partialRight.setDetails(getProcessesName(processesRights));
				partialRights.add(partialRight);
			}

			return partialRights;
		});
	}

	// Uses only levels that split into exactly four dot-separated parts and treats the fourth part
	// as a numeric id. For example, "w.x.y.12" looks up class 12, and Long.valueOf throws
	// NumberFormatException if that part is not numeric. Classes that are not found are skipped,
	// and repeated ids produce repeated names.
	private List<String> getDocumentClassesName(List<Right> docClassesRights) {
		List<String> dcNames = new ArrayList<>();
		for (Right right : docClassesRights) {
			String level = right.getLevel();

			String[] parts = level.split("\\.");
			if (parts.length == 4) {// the last part of the level is the document class id
				DocumentClass documentClass = documentClassService.get(Long.valueOf(parts[3]));
				if (documentClass != null) {
					// The name added is the translated NAME field looked up by the entity's id,
					// not a raw field of the entity.
					dcNames.add(documentClassService
							.getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.NAME));
				}
			}
		}

		return dcNames;
	}

	// Works the same way as getDocumentClassesName, but for link rights: a four-part level whose
	// last part is the link id, with unknown links skipped.
	private List<String> getLinksName(List<Right> linksRights) {
		List<String> linkNames = new ArrayList<>();
		for (Right right : linksRights) {
			String level = right.getLevel();

			String[] parts = level.split("\\.");
			if (parts.length == 4) { // the last part of the level is the link id
				Link link = linkService.get(Long.valueOf(parts[3]));
				if (link != null) {
					linkNames.add(linkService.getLinkTranslation(link.getId(), TranslatedFieldType.NAME));
				}
			}
		}
		return linkNames;
	}

	// Process levels are expected to have five parts, the fifth being the process definition id;
	// for example, "v.w.x.y.p1" yields p1. Names are held in a HashMap keyed by that id, so each
	// process appears once, in the map's iteration order rather than the input order.
	private List<String> getProcessesName(List<Right> processesRights) {
		// Translations use the request locale held by LocaleContextHolder.
		I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
		Map<String, String> processes = new HashMap<>();

		for (Right right : processesRights) {
			String level = right.getLevel();

			String[] parts = level.split("\\.");
			if (parts.length == 5) {// the last part of the level is the process definition id
				String processDefId = parts[4];
				// Skips the definition lookup and translation when the same id has already
				// appeared under another process subtree.
				if (!processes.containsKey(processDefId)) {
					ProcessDefinition pd = ps.getProcessDefinition(processDefId);
					// The translation key is built from the definition's package id plus the
					// process id.
					processes.put(processDefId,
							xpdl.getString(XpdlKey.forPackage(pd.getPackageId())
									.forProcess(processDefId).getKey()));
				}
			}
		}
		return new ArrayList<>(processes.values());
	}

	// Is the response item: section is docclasses, links or processes, and details holds the
	// translated names found for that section.
	class PartialRightDto {
		private String section;
		private List<String> details;

		public String getSection() {
			return section;
		}

		public List<String> getDetails() {
			return details;
		}

		public void setSection(final String section) {
			this.section = section;
		}

		public void setDetails(final List<String> details) {
			this.details = details;
		}
	}


}
