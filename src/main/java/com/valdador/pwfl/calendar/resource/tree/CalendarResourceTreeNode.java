package com.valdador.pwfl.calendar.resource.tree;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A resource group with its groups and resources, or a resource.
 */
@Getter
@RequiredArgsConstructor
public class CalendarResourceTreeNode {

    private final Long id;
    private final String name;
    private final boolean group;
    private final List<CalendarResourceTreeNode> children = new ArrayList<>();
}
