/*
 * Shared, process-wide holder of the currently selected offer and programme. Every caller of
 * getInstance gets the same object, and both selections start null and stay null until they are
 * set.
 */
package com.lorlerex.otetvgrhd.model;

import android.support.annotation.Nullable;

public class Selection {
    private static Selection instance;
    private Offer selectedOffer;
    private Program selectedProgram;

    private Selection() {
        // We don't need a public constructor because we're a singleton.
    }

    /**
     * Created lazily on the first call; every later call returns that same instance.
     */
    public static Selection getInstance() {
        if (instance == null)
            instance = new Selection();
        return instance;
    }

    @Nullable
    public Offer getSelectedOffer() {
        return selectedOffer;
    }

    public void setSelectedOffer(@Nullable Offer selectedOffer) {
        this.selectedOffer = selectedOffer;
    }

    @Nullable
    public Program getSelectedProgram() {
        return selectedProgram;
    }

    /**
     * Passing null clears the selection.
     */
    public void setSelectedProgram(@Nullable Program selectedProgram) {
        this.selectedProgram = selectedProgram;
    }
}
