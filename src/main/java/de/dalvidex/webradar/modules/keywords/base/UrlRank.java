/*
 * Tallies votes per URL: adding a score whose url is already held bumps that entry's rank by one
 * and drops the new object, title and rank included; otherwise the score is stored as given. The
 * best entry has the highest rank, and an empty list yields empty strings.
 */
package de.dalvidex.webradar.modules.keywords.base;

import java.util.ArrayList;
import java.util.List;

public class UrlRank {
    List<UrlScore> scores = new ArrayList<>();

    public void addScore(UrlScore score) {
        boolean exist = false;
        for (UrlScore s : scores) {
            if (s.getUrl().equals(score.getUrl())) {
                s.setRank(s.getRank()+1);
                exist = true;
                break;
            }
        }
        if (!exist) {
            scores.add(score);
        }
    }

    /**
     * The strict comparison keeps the earliest added entry on a tie, so ranks 2, 3, 3 pick the
     * first 3.
     */
    private UrlScore bestScore() {
        if (scores.isEmpty()) return null;

        UrlScore tempScore = scores.get(0);

        for (UrlScore s : scores) {
            if (s.getRank() > tempScore.getRank()) {
                tempScore = s;
            }
        }
        return tempScore;
    }

    public String getBestUrl() {
        UrlScore bestScore = this.bestScore();
        if (bestScore != null) {
            return bestScore.getUrl();
        }
        return "";
    }

    public String getBestTitle() {
        UrlScore bestScore = this.bestScore();
        if (bestScore != null) {
            return bestScore.getTitle();
        }
        return "";
    }

    public void reset() {
        scores.clear();
    }

    public List<UrlScore> getScores() {
        return scores;
    }
}
