/*
 * Spring Boot integration tests against an in-memory H2 database and a local StandIn HTTP server
 * that answers from files under stubs/example. Once for the class, the server starts and system
 * properties point the historic-data and Telegram addresses at it, and strategy rows 2 and 3 are
 * inserted so saved teams can reference them. Each test starts from an empty team table, saves
 * teams whose url names a per-team JSON file on that server, runs the activation and reads back
 * which teams have the admin flag set.
 */
package com.api.BetStrat.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.repository.TeamRepository;
import com.api.BetStrat.service.ScrappingService;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import stubs.StandIn;

@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:betstrat")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ActivateTeamsTaskTest {

    private static final Path EXAMPLE = Path.of("stubs/example");
    private String standIn;
    @Autowired
    private TeamRepository teamRepository;
    @Autowired
    private ActivateTeamsTask activateTeamsTask;

    @BeforeAll
    void startStandIn(@Autowired JdbcTemplate jdbcTemplate) throws Exception {
        // Port 0 lets the system choose a free port, read back from the server address.
        standIn = "http://localhost:" + StandIn.start(0, EXAMPLE).getAddress().getPort();
        System.setProperty("historic.data.url", standIn + "/api/bhd/teams");
        System.setProperty("telegram.api.url", standIn);
        jdbcTemplate.update("insert into strategy (id) values (?), (?)", 2, 3);
    }

    @BeforeEach
    void clearTeams() {
        // Test order is not fixed, so teams saved by an earlier test would otherwise change which
        // names come back as enabled.
        teamRepository.deleteAll();
    }

    private Team team(String name, long strategyId) {
        Team team = new Team();
        team.setName(name);
        team.setStrategyId(new Strategy());
        team.getStrategyId().setId(strategyId);
        team.setUrl(standIn + "/results/" + name + ".json");
        return teamRepository.save(team);
    }

    private List<String> enabledAfterRun() throws Exception {
        // Feeds run the same teams JSON the server returns for /api/bhd/teams, read straight from
        // the file.
        ActivateTeamsTask.run(teamRepository, new JSONArray(Files.readString(EXAMPLE.resolve("api/bhd/teams"))));
        return enabled();
    }

    private List<String> enabled() {
        return teamRepository.findAll().stream().filter(Team::isAdmin).map(Team::getName).toList();
    }

    @Test
    void startRegistersTheDailyTask(@Autowired ScheduledTaskHolder scheduler) {
        // Spring cron fields are second, minute, hour, so this fires every day at 03:00:00.
        assertEquals("0 0 3 * * *", ((CronTask) scheduler.getScheduledTasks().iterator().next().getTask()).getExpression());
    }

    @Test
    void drawsHunterEnablesOnlyTeamsWithoutDrawInAFullWindow() throws Exception {
        team("Benfica", 3);
        team("Porto", 3);
        team("Maritimo", 3);
        assertEquals(List.of("Benfica"), enabledAfterRun());
    }

    @Test
    void marginWinsEnablesOnlyTeamsWithoutOneOrTwoGoalsWin() throws Exception {
        team("Braga", 2);
        team("Sporting", 2);
        assertEquals(List.of("Braga"), enabledAfterRun());
    }

    @Test
    void resultsAreSeenFromTheTeamsSideAndPostponedMatchesDropped() throws Exception {
        // Asking for 3 matches yields 2 results because one match in the window has no score.
        List<Match> matches = new ScrappingService().getLastNMatchesOrchestrator(team("Maritimo", 3), 3);
        assertEquals(List.of("X", "+3"), matches.stream().map(Match::getFTresult).toList());
    }

    @Test
    void dailyRunEnablesTeamsAndSendsTheirNamesToTelegram() {
        for (String name : List.of("Benfica", "Porto", "Maritimo")) {
            team(name, 3);
        }
        team("Braga", 2);
        team("Sporting", 2);
        activateTeamsTask.execCronn();
        assertEquals(List.of("Benfica", "Braga"), enabled());
        // MESSAGES keeps every text received across all tests, so only the last entry belongs to
        // this run; lines are joined with CRLF and each name gets a dash.
        assertEquals("⚽ \uD83D\uDC4D teams to ENABLE : \r\n\r\n- Benfica\r\n- Braga", StandIn.MESSAGES.get(StandIn.MESSAGES.size() - 1));
    }
}
