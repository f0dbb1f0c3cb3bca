// Stand-in for the Bukkit API.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

public interface Player {

    UUID getUniqueId();

    InetSocketAddress getAddress();

    void sendMessage(String message);
}
