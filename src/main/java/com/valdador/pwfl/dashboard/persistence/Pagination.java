package com.valdador.pwfl.dashboard.persistence;

import lombok.Getter;
import lombok.Setter;

/**
 * The page asked for: from start (0 when left out), at most limit (all when left out).
 */
@Getter
@Setter
public class Pagination {

    private Integer start;
    private Integer limit;
}
