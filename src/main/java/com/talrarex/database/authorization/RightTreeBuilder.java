/*
 * Collects the parts of a right level and joins them with dots. Each named method appends a fixed
 * lowercase word, and custom appends the string form of any value. Every builder has its own
 * joiner, so each level needs a new builder.
 */
package com.talrarex.database.authorization;

import java.util.StringJoiner;

/**
 * Builds the dotted level of a right: builder().system().archive().docClasses().custom(12).build()
 * gives "system.archive.docclasses.12".
 */
public final class RightTreeBuilder {

    /**
     * Puts "." only between parts; when nothing has been added, build gives an empty string.
     */
    private final StringJoiner level = new StringJoiner(".");

    private RightTreeBuilder() {
    }

    public static RightTreeBuilder builder() {
        return new RightTreeBuilder();
    }

    /**
     * Does not reset the joiner, so build can be called again, and later appends extend the same
     * level.
     */
    public String build() {
        return level.toString();
    }

    /**
     * String.valueOf turns a null name into the part "null"; numbers such as 12 become "12".
     */
    public RightTreeBuilder custom(Object name) {
        level.add(String.valueOf(name));
        return this;
    }

    public RightTreeBuilder system() {
        return custom("system");
    }

    public RightTreeBuilder admin() {
        return custom("admin");
    }

    public RightTreeBuilder archive() {
        return custom("archive");
    }

    public RightTreeBuilder docClasses() {
        return custom("docclasses");
    }

    public RightTreeBuilder links() {
        return custom("links");
    }

    public RightTreeBuilder workflow() {
        return custom("workflow");
    }

    public RightTreeBuilder processes() {
        return custom("processes");
    }

    public RightTreeBuilder view() {
        return custom("view");
    }

    public RightTreeBuilder create() {
        return custom("create");
    }

    public RightTreeBuilder delete() {
        return custom("delete");
    }

    public RightTreeBuilder stats() {
        return custom("stats");
    }

    public RightTreeBuilder history() {
        return custom("history");
    }

    public RightTreeBuilder historyComments() {
        return custom("historycomments");
    }

    public RightTreeBuilder processDashboard() {
        return custom("processdashboard");
    }

    public RightTreeBuilder userAccount() {
        return custom("useraccount");
    }

    public RightTreeBuilder calendar() {
        return custom("calendar");
    }

    public RightTreeBuilder processVisibility() {
        return custom("processvisibility");
    }

    public RightTreeBuilder printing() {
        // Appends "print", not the method's name.
        return custom("print");
    }

    public RightTreeBuilder modify() {
        return custom("modify");
    }

    public RightTreeBuilder release() {
        return custom("release");
    }
}
