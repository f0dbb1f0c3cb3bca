// Stand-in for the Bukkit API.
package org.bukkit.event.player;

import java.net.InetAddress;

import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {

    public enum Result {
        KICK_BANNED, KICK_OTHER
    }

    private final String name;
    private final InetAddress address;
    private String kickMessage;

    public AsyncPlayerPreLoginEvent(String name, InetAddress address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return address;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    /**
     * Ignores result, unlike Bukkit, which records it as the login result.
     */
    public void disallow(Result result, String message) {
        kickMessage = message;
    }
}
