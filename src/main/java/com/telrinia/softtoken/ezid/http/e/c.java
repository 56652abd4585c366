/*
 * A single shared Observable; b() calls setChanged first, because Observable only notifies
 * observers after that call.
 */
package com.telrinia.softtoken.ezid.http.e;

import java.util.Observable;

/**
 * Tells the observing screens that the PIN session has lapsed; each then opens PIN entry.
 */
public final class c extends Observable {

    private static final c instance = new c();

    private c() {
    }

    public static c a() {
        return instance;
    }

    public void b() {
        setChanged();
        notifyObservers();
    }
}
