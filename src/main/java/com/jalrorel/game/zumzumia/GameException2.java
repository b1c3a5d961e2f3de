package com.jalrorel.game.zumzumia;

/**
 * Checked exception with no message, fields or behaviour of its own.
 */
public final class GameException2 extends Exception
{

}
