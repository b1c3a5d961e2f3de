/*
 * Declares a checked exception with no message or fields of its own; callers can tell it apart
 * only by its type.
 */
package com.jalrorel.game.zumzumia;

public final class RecordStoreNotFoundException extends Exception {}
