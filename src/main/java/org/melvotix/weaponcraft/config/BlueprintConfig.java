/*
 * Holds the maximum blueprint grid width and height as process-wide volatile statics, defaulting
 * to 20 by 10; setServerGridSize raises any value below 1 to 1.
 */
package org.melvotix.weaponcraft.config;

public final class BlueprintConfig {
  private BlueprintConfig() {}

  private static volatile int MAX_GRID_WIDTH  = 20;
  private static volatile int MAX_GRID_HEIGHT = 10;

  public static int getMaxGridWidth()  { return MAX_GRID_WIDTH; }
  public static int getMaxGridHeight() { return MAX_GRID_HEIGHT; }

  public static void setServerGridSize(int width, int height) {
    if (width < 1) width = 1;
    if (height < 1) height = 1;
    MAX_GRID_WIDTH  = width;
    MAX_GRID_HEIGHT = height;
  }
}
