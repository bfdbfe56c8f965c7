// Stand-in of the Paper API, not Paper: RenroFen only passes a plugin around, it calls nothing on it.
package org.bukkit.plugin;

public interface Plugin {
}
