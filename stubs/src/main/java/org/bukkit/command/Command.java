// Stand-in of the Paper API, not Paper: only the members RenroFen calls.
package org.bukkit.command;

public class Command {

    private final String name;

    public Command(String name) { this.name = name; }

    public String getName() { return name; }
}
