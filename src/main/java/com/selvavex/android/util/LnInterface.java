/*
 * Defines the logging contract. It has five levels, d, e, i, v and w, and each level has three
 * forms: a message with extra arguments, a throwable alone, or a throwable with a message and
 * arguments. Further calls read and set the current level, check whether debug or verbose output
 * is on, and turn a level into a string.
 */
package com.selvavex.android.util;

public abstract interface LnInterface
{
  public abstract int d(Object message, Object... args);

  public abstract int d(Throwable throwable);

  public abstract int d(Throwable throwable, Object message, Object... args);

  public abstract int e(Object message, Object... args);

  public abstract int e(Throwable throwable);

  public abstract int e(Throwable throwable, Object message, Object... args);

  public abstract int getLoggingLevel();

  public abstract int i(Object message, Object... args);

  public abstract int i(Throwable throwable);

  public abstract int i(Throwable throwable, Object message, Object... args);

  public abstract boolean isDebugEnabled();

  public abstract boolean isVerboseEnabled();

  public abstract String logLevelToString(int level);

  public abstract void setLoggingLevel(int level);

  public abstract int v(Object message, Object... args);

  public abstract int v(Throwable throwable);

  public abstract int v(Throwable throwable, Object message, Object[] args);

  public abstract int w(Object message, Object... args);

  public abstract int w(Throwable throwable);

  public abstract int w(Throwable throwable, Object message, Object... args);
}
