/*
 * Builds a read-only view of a ProcessType for the archive web layer, pairing its raw name and
 * description with text looked up through the XPDL translator. of() derives both translated
 * strings from keys built from the package id and the process definition id, then copies the other
 * fields through the generated builder.
 */
package com.valdador.pwfl.web.dto.archive;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"name", "translatedName", "description", "translatedDescription", "packageId", "processDefId", "abbreviation", "color"})))
public class ProcessTypeDto {
    private String name;
    private String translatedName;
    private String description;
    private String translatedDescription;
    private String packageId;
    private String processDefId;
    private String abbreviation;
    private String color;

    public static ProcessTypeDto of(final ProcessType processType, final I18Nxpdl xpdlTranslator) {
        // Both lookups build the same package/process key: getKey() selects the entry for the name
        // and getKeyDesc() selects the entry for the description.
        final String translatedName = xpdlTranslator.getString(XpdlKey.forPackage(processType.getPackageId())
                .forProcess(processType.getProcessDefId())
                .getKey());
        final String translatedDescription = xpdlTranslator.getString(
                XpdlKey.forPackage(processType.getPackageId())
                        .forProcess(processType.getProcessDefId())
                        .getKeyDesc());
        // The abbreviation field takes the process type's translated abbreviation, and color takes
        // its icon color.
        return ProcessTypeDto.builder()
                .name(processType.getName())
                .translatedName(translatedName)
                .description(processType.getDescription())
                .translatedDescription(translatedDescription)
                .packageId(processType.getPackageId())
                .processDefId(processType.getProcessDefId())
                .abbreviation(processType.getTranslatedAbbreviation())
                .color(processType.getIconColor())
                .build();
    }

    // Joins the two ids with a dot, so package "p1" with process "proc" gives "p1.proc"; a null id
    // is rendered as the text "null".
    public String getPackageWithProcessDefId() {
        return "%s.%s".formatted(packageId, processDefId);
    }
}
