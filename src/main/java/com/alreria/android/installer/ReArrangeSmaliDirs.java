package com.alreria.android.installer;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rearranges the smali folders of an app around the injection of activities, and tells where the
 * external code is to be copied.
 */
abstract class ReArrangeSmaliDirs {
  protected final Logger _logger = LoggerFactory.getLogger(getClass());
  protected final AndroidInstrumentation androidInstrumentation;
  protected int newNumberOfTargetDexFiles;
  protected String smaliPathToCopyExternalCode;

  ReArrangeSmaliDirs(AndroidInstrumentation androidInstrumentation) {
    this.androidInstrumentation = androidInstrumentation;
    newNumberOfTargetDexFiles = androidInstrumentation._originalDexFileNames.size();
  }

  protected abstract boolean beforeInjectActivity();

  protected abstract boolean afterInjectActivity(Collection<String> filesOfActivitiesForInstrumentation);

  public abstract boolean moveNecesaryCodeClassesBackToPrimary();

  public abstract String getSmaliPathToCopyExternalCode();
}
