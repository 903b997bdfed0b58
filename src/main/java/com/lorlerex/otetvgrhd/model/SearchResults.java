/*
 * Carries one batch of programme search results together with its paging state: hasMore says
 * whether further results exist, and nextOffset says where to continue. Neither constructor sets
 * nextOffset, so it stays 0 until setNextOffset is called.
 */
package com.lorlerex.otetvgrhd.model;

import java.util.ArrayList;

public class SearchResults {

    private ArrayList<Program> programs;
    private boolean hasMore;
    private int nextOffset;

    public SearchResults() {
        // Starts with an empty, mutable list and no further results.
        this(new ArrayList<Program>(), false);
    }

    public SearchResults(ArrayList<Program> programs, boolean hasMore) {
        // The caller's list is stored by reference, so later changes to it show through
        // getPrograms.
        this.programs = programs;
        this.hasMore = hasMore;
    }

    public ArrayList<Program> getPrograms() {
        return programs;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setNextOffset(int nextOffset) {
        this.nextOffset = nextOffset;
    }

    public int getNextOffset() {
        return nextOffset;
    }
}
