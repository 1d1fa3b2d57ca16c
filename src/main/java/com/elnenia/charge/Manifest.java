package com.elnenia.charge;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Holds the JPush message permission name declared by this app.
   */
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.elnenia.charge.permission.JPUSH_MESSAGE";
  }
}
