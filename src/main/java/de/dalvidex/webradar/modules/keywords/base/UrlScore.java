/*
 * Carries a URL with an optional title and an integer rank; the shorter constructors default the
 * title to empty and the rank to 0, or to the given rank.
 */
package de.dalvidex.webradar.modules.keywords.base;

public class UrlScore {
    String url;
    String title;
    int rank;

    public UrlScore(String url){
        this.url = url;
        this.title = "";
        this.rank = 0;
    }

    public UrlScore(String url, int rank) {
        this.url = url;
        this.title = "";
        this.rank = rank;
    }

    public UrlScore(String url, String title, int rank) {
        this.url = url;
        this.title = title;
        this.rank = rank;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public int getRank() {
        return rank;
    }

    /**
     * The Integer is auto-unboxed, so passing null throws a NullPointerException.
     */
    public void setRank(Integer rank) {
        this.rank = rank;
    }
}
