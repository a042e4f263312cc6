/*
 * Declares an empty Leaderboards class with no fields or methods.
 */
package com.my.hustlecastle;

public class Leaderboards {
}
