// Stand-in of the Paper API, not Paper: the stand-in server has no world, so a location holds nothing.
package org.bukkit;

public class Location {
}
