/*
 * Reads a team's match history as a JSON array over HTTP and turns the trailing window into Match
 * results signed from that team's side.
 */
package com.api.BetStrat.service;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Team;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScrappingService {

    /**
     * Fetches the team's match list (oldest first) from the results site and returns its n most
     * recent matches, less the postponed or cancelled ones, which have no score.
     */
    public List<Match> getLastNMatchesOrchestrator(Team team, int n) throws IOException {
        List<Match> lastNMatches = new ArrayList<>();
        // Try-with-resources closes the response and client even when parsing throws; an
        // IOException from the request reaches the caller.
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(new HttpGet(team.getUrl()))) {
            JSONArray matches = new JSONArray(EntityUtils.toString(response.getEntity()));
            // With 10 matches and n=3, i runs 7 to 9; with fewer than n matches it starts at 0,
            // and n of 0 or less gives an empty list.
            for (int i = Math.max(0, matches.length() - n); i < matches.length(); i++) {
                JSONObject match = matches.getJSONObject(i);
                if (match.isNull("homeGoals") || match.isNull("awayGoals")) {
                    continue;
                }
                // Home minus away goals, negated when homeTeam is not the team's exact name; e.g.
                // a 1-4 away match becomes +3.
                int goals = match.getInt("homeGoals") - match.getInt("awayGoals");
                if (!match.getString("homeTeam").equals(team.getName())) {
                    goals = -goals;
                }
                lastNMatches.add(new Match(goals == 0 ? "X" : String.format("%+d", goals)));
            }
        }
        return lastNMatches;
    }
}
