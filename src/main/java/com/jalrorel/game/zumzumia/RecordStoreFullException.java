/*
 * Empty checked exception type that callers can catch by type alone, since it carries no fields or
 * message.
 */
package com.jalrorel.game.zumzumia;

public final class RecordStoreFullException extends Exception
{

}
