package com.talrarex.parser.wrapper;

/**
 * The translation key of an XPDL element: "package.process", "package.process.activity.id" or
 * "package.process.datafield.id"; with ".desc" added, the key of its description.
 */
public final class XpdlKey {

    private final String key;

    private XpdlKey(String key) {
        this.key = key;
    }

    public static XpdlKey forPackage(String packageId) {
        return new XpdlKey(packageId);
    }

    public XpdlKey forProcess(String processDefId) {
        return new XpdlKey(key + "." + processDefId);
    }

    public XpdlKey forActivity(String activityDefId) {
        return new XpdlKey(key + ".activity." + activityDefId);
    }

    public XpdlKey forDataField(String dataFieldId) {
        return new XpdlKey(key + ".datafield." + dataFieldId);
    }

    public String getKey() {
        return key;
    }

    public String getKeyDesc() {
        return key + ".desc";
    }
}
