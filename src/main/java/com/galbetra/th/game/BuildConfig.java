package com.galbetra.th.game;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
