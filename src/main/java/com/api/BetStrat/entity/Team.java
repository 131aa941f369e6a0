/*
 * JPA entity for a tracked team; the test reads the admin flag as "enabled", and url gives where
 * its match list is fetched.
 */
package com.api.BetStrat.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Team {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private boolean admin;

    /**
     * Stored as foreign key strategy_id, so the referenced Strategy row must already exist.
     */
    @ManyToOne
    @JoinColumn(name = "strategy_id")
    private Strategy strategyId;

    /** The address of the team's match list on the results site. */
    private String url;
}
