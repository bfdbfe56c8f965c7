// Stand-in of the Paper API, not Paper: only the members RenroFen calls, and the kick message the
// stand-in server prints.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public class AsyncPlayerPreLoginEvent {

    /**
     * Paper also has KICK_FULL and KICK_WHITELIST, which this stub lacks.
     */
    public enum Result { ALLOWED, KICK_BANNED, KICK_OTHER }

    private final String name;
    private final InetAddress address;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
        this.name = name;
        this.address = address;
        this.uniqueId = uniqueId;
    }

    public String getName() { return name; }
    public InetAddress getAddress() { return address; }
    public UUID getUniqueId() { return uniqueId; }
    public Result getLoginResult() { return result; }
    public Component kickMessage() { return kickMessage; }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.kickMessage = message;
    }
}
