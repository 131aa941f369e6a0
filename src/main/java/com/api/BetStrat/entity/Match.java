package com.api.BetStrat.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A scraped match, not stored. */
@Getter
@AllArgsConstructor
public class Match {

    /** The full-time result from the team's side: "X" a draw, "+N" a win and "-N" a loss by N goals. */
    private String FTresult;
}
