/*
 * Spring Data CRUD repository for Team entities, keyed by Long id.
 */
package com.api.BetStrat.repository;

import com.api.BetStrat.entity.Team;
import org.springframework.data.jpa.repository.JpaRepository;

public interface TeamRepository extends JpaRepository<Team, Long> {
}
