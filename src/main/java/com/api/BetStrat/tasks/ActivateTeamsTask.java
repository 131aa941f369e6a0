/*
 * Nightly job that marks some teams as admin after a run of recent matches without the result
 * their strategy looks for, then reports them on Telegram. execCronn fetches a JSON array of
 * analysed teams over HTTP through getAnalysedTeams and passes it, with the repository, to the
 * static run. For each team, run takes that team's score string from the array and parses the
 * number in parentheses. Depending on that number and the score's label, it checks the last three
 * or last two matches through ScrappingService. Each matching team is saved with admin set to true
 * as soon as it qualifies, and its name is added to one Telegram message.
 */
package com.api.BetStrat.tasks;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.exception.NoNextMatchException;
import com.api.BetStrat.repository.TeamRepository;
import com.api.BetStrat.service.ScrappingService;
import com.api.BetStrat.util.TelegramBotNotifications;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class ActivateTeamsTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActivateTeamsTask.class);
    /**
     * A single default HTTP client is created with the bean and reused by every call to
     * getAnalysedTeams, so each request does not build its own connection pool.
     */
    private final CloseableHttpClient httpClient = HttpClients.createDefault();
    @Autowired
    private TeamRepository teamRepository;

    /**
     * This runs daily at 03:00 Lisbon time, fetching the analysed teams first and then evaluating
     * them. When the analysed teams can't be fetched, nothing is evaluated or sent.
     */
    @Scheduled(cron = "0 0 3 * * *", zone = "Europe/Lisbon")
    public void execCronn() {
        JSONArray analysedTeams = getAnalysedTeams();
        if(analysedTeams == null) {
            return;
        }
        run(teamRepository, analysedTeams);
    }
    /**
     * Lombok's SneakyThrows lets other checked exceptions from the body escape without being
     * declared. Any exception ends the run before the Telegram message is sent, but teams saved
     * earlier in the loop stay admin.
     */
    @SneakyThrows
    public static void run(TeamRepository teamRepository, JSONArray analysedTeamsList) throws NoNextMatchException {

        LOGGER.info("ActivateTeamsTask() at " + Instant.now().toString());
            // Only teams with strategy id 2 or 3 are kept, and only if they are not already admin
            // and have no underscore in the name. Because enabled teams are saved as admin, a
            // later run skips them.
            List<Team> teams = teamRepository.findAll().stream().filter(t ->
                    (t.getStrategyId().getId() == 2L || t.getStrategyId().getId() == 3L)
                        && !t.isAdmin() && !t.getName().contains("_")).collect(Collectors.toList());
            // One scraping service is shared across the loop to fetch each team's recent matches.
            ScrappingService scrappingService = new ScrappingService();
            List<String> teamsToEnable = new ArrayList<>();

            for(Team team : teams) {
                LOGGER.info("Analysing last N matches for "+team.getName());
                // Strategy 3 reads drawsHunterScore and counts a draw, "X", as the outcome it
                // waits for. Every other kept team (strategy 2) goes to the else branch and uses
                // marginWinsScore.
                if(team.getStrategyId().getId() == 3L) {
                    String drawsHunterScore = null;
                    JSONObject analysedTeamObj;
                    // the first entry with the team's name is used
                    for (int j = 0; j < analysedTeamsList.length(); j++) {
                        analysedTeamObj = (JSONObject) analysedTeamsList.get(j);
                        if(analysedTeamObj.getString("name").equals(team.getName())) {
                            // If the matching entry has no drawsHunterScore key, org.json's
                            // getString throws JSONException, which ends the whole run.
                            drawsHunterScore = analysedTeamObj.getString("drawsHunterScore");
                            break;
                        }
                    }
                    // A null score means no entry had this team's name, so the team is skipped. A
                    // score without "(" is skipped too.
                    if(drawsHunterScore != null && drawsHunterScore.contains("(")) {
                        // The number is the text between the first '(' and the first ')'. For
                        // example, "ACCEPTABLE (72.5)" gives 72.5. A missing ')' or non-numeric
                        // text throws and ends the run.
                        double drawsHunterScorePoints = Double.parseDouble(drawsHunterScore.substring(drawsHunterScore.indexOf('(') + 1, drawsHunterScore.indexOf(')')));
                        // The else-if below runs whenever this test fails, so a score containing
                        // "EXCEL" takes the two-match path whatever its points.
                        if (drawsHunterScorePoints >= 70.0d && drawsHunterScore.contains("ACCEPTABLE")) {
                            List<Match> lastNMatches = scrappingService.getLastNMatchesOrchestrator(team, 3);
                            // The team is skipped with continue when fewer than three matches come
                            // back.
                            if(lastNMatches.size() < 3) {
                                LOGGER.info(team.getName() + " hasn't played 3 matches yet or one of the last two matches were postponned/cancelled");
                                continue;
                            }
                            List<String> lastMatchesResultsList = lastNMatches.stream().map(Match::getFTresult).collect(Collectors.toList());
                            // List.contains uses equals, so only a result exactly equal to "X"
                            // counts as a draw. Three results with no "X" enable the team.
                            if (!lastMatchesResultsList.contains("X")) {
                                LOGGER.info("Enabling " + team.getName() + " after " + lastMatchesResultsList.size() + " matches bad sequence...");
                                teamsToEnable.add(team.getName());
                                // The team is saved right away, so teams enabled earlier stay
                                // saved even if a later team makes the run fail.
                                team.setAdmin(true);
                                teamRepository.save(team);
                            }
                        } else if (drawsHunterScore.contains("EXCEL")) {
                            // Only the last two matches are needed here, against three on the
                            // ACCEPTABLE path.
                            List<Match> lastNMatches = scrappingService.getLastNMatchesOrchestrator(team, 2);
                            if(lastNMatches.size() < 2)  {
                                LOGGER.info(team.getName() + " hasn't played 2 matches yet or one of the last two matches were postponned/cancelled");
                                continue;
                            }
                            List<String> lastMatchesResultsList = lastNMatches.stream().map(Match::getFTresult).collect(Collectors.toList());
                            if (!lastMatchesResultsList.contains("X")) {
                                LOGGER.info("Enabling " + team.getName() + " after " + lastMatchesResultsList.size() + " matches bad sequence...");
                                teamsToEnable.add(team.getName());
                                team.setAdmin(true);
                                teamRepository.save(team);
                            }
                        }
                    }
                } else {
                    // This is the strategy 2 path. It has the same structure as the draws path but
                    // reads marginWinsScore.
                    String marginWinsScore = null;
                    JSONObject analysedTeamObj;
                    // the first entry with the team's name is used
                    for (int j = 0; j < analysedTeamsList.length(); j++) {
                        analysedTeamObj = (JSONObject) analysedTeamsList.get(j);
                        if(analysedTeamObj.getString("name").equals(team.getName())) {
                            // getString throws JSONException when the key is absent, as on the
                            // draws path.
                            marginWinsScore = analysedTeamObj.getString("marginWinsScore");
                            break;
                        }
                    }
                    if(marginWinsScore != null && marginWinsScore.contains("(")) {
                        // The points are parsed the same way, from the text between the first '('
                        // and the first ')'.
                        double marginWinsScorePoints = Double.parseDouble(marginWinsScore.substring(marginWinsScore.indexOf('(') + 1, marginWinsScore.indexOf(')')));
                        if (marginWinsScorePoints >= 70.0d && marginWinsScore.contains("ACCEPTABLE")) {
                            List<Match> lastNMatches = scrappingService.getLastNMatchesOrchestrator(team, 3);
                            if(lastNMatches.size() < 3) {
                                LOGGER.info(team.getName() + " hasn't played 3 matches yet or one of the last two matches were postponned/cancelled");
                                continue;
                            }
                            List<String> lastMatchesResultsList = lastNMatches.stream().map(Match::getFTresult).collect(Collectors.toList());
                            // A result counts as a hit only when it equals "+1" or "+2" exactly.
                            // Any other string, such as "+3", does not block enabling.
                            if (!lastMatchesResultsList.contains("+1") && !lastMatchesResultsList.contains("+2")) {
                                LOGGER.info("Enabling " + team.getName() + " after " + lastMatchesResultsList.size() + " matches bad sequence...");
                                teamsToEnable.add(team.getName());
                                team.setAdmin(true);
                                teamRepository.save(team);
                            }
                        } else if (marginWinsScore.contains("EXCEL")) {
                            // This is the EXCEL path for margin wins, reached whatever the points
                            // are. It needs only two non-hit results.
                            List<Match> lastNMatches = scrappingService.getLastNMatchesOrchestrator(team, 2);
                            if(lastNMatches.size() < 2)  {
                                LOGGER.info(team.getName() + " hasn't played 2 matches yet or one of the last two matches were postponned/cancelled");
                                continue;
                            }
                            List<String> lastMatchesResultsList = lastNMatches.stream().map(Match::getFTresult).collect(Collectors.toList());
                            if (!lastMatchesResultsList.contains("+1") && !lastMatchesResultsList.contains("+2")) {
                                LOGGER.info("Enabling " + team.getName() + " after " + lastMatchesResultsList.size() + " matches bad sequence...");
                                teamsToEnable.add(team.getName());
                                team.setAdmin(true);
                                teamRepository.save(team);
                            }
                        }
                    }
                }
            } String telegramMessage = String.format("⚽ \uD83D\uDC4D teams to ENABLE : \r\n\r\n- %s", StringUtils.join(teamsToEnable, "\r\n- "));
            // The message is sent even when no team was enabled, and then it ends with an empty "-
            // " bullet. For ["A","B"] the body is "- A", a CRLF, then "- B".
            TelegramBotNotifications.sendToTelegram(telegramMessage);
    }

    /**
     * Returns null if the request fails, the response has no entity, or the body is not a JSON
     * array. execCronn then skips the run.
     */
    private JSONArray getAnalysedTeams() {
        // The system property historic.data.url overrides the built-in default address.
        final HttpGet request = new HttpGet(System.getProperty("historic.data.url", "http://betstrat-data-app:8080/api/bhd/teams"));
        JSONArray historicAnalysedTeams = null;
        // The status line is only logged and never checked, so any body that parses as a JSON
        // array is accepted. Try-with-resources closes the response after reading.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            final HttpEntity entity = response.getEntity();
            LOGGER.info("Response from HistoricData API: " + response.getStatusLine().toString());
            if (entity != null) {
                final String result = EntityUtils.toString(entity);
                historicAnalysedTeams = new JSONArray(result);
            }
        } catch (final IOException | JSONException ex) {
            // Failures are only printed, so the variable stays null and null is returned.
            ex.printStackTrace();
        }
        return historicAnalysedTeams;
    }
}
