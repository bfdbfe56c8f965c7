// Stand-in of the Paper API, not Paper: only the members RenroFen calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
