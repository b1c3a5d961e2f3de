/*
 * Final, package-private class that declares no fields or methods.
 */
package com.jalrorel.game.zumzumia;

final class Holder {}
