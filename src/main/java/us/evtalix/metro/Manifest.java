/*
 * Holds the maps receive permission name as a string constant.
 */
package us.evtalix.metro;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE = ".permission.MAPS_RECEIVE";
  }
}
