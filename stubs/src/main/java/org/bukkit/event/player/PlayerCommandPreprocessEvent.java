// Stand-in for the Bukkit API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerCommandPreprocessEvent extends PlayerEvent {

    public PlayerCommandPreprocessEvent(Player player) {
        super(player);
    }
}
