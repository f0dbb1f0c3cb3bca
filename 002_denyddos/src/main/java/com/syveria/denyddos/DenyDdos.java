package com.syveria.denyddos;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

import shadow.io.papermc.paperlib.PaperLib;

/**
 * Rejects pre-login attempts with three checks in order: server-wide join rate, per-address retry
 * delay, then accounts already online from the address. The first check that fails decides the
 * kick message.
 */
public class DenyDdos extends JavaPlugin implements Listener {

    // Memory map to track last connection time for each IP
    // Using ConcurrentHashMap for thread safety during async login
    private final Map<String, Long> ipConnectionTimes = new ConcurrentHashMap<>();
    
    // Global join tracking state
    private long lastGlobalJoinTime = 0;
    private int joinsThisSecond = 0;

    @Override
    public void onEnable() {
        // Suggest running on Paper when the server isn't
        PaperLib.suggestPaper(this);

        saveDefaultConfig();
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("DenyDdos enabled");
    }

    /**
     * HIGHEST runs after lower-priority listeners, so a disallow here overrides their result.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public synchronized void onPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        String ip = event.getAddress().getHostAddress();
        long currentTime = System.currentTimeMillis();

        // --- 1. GLOBAL JOIN RATE LIMIT ---
        // Check if we've exceeded the max connections per second across the whole server.
        if (currentTime - lastGlobalJoinTime > 1000) {
            // The window starts at the first join after a gap of more than 1000 ms and does not
            // slide.
            lastGlobalJoinTime = currentTime;
            joinsThisSecond = 1; // Reset counter for the new second
        } else {
            // Refused joins also count, so a flood keeps the window full until it expires.
            joinsThisSecond++;
            
            // With the default of 5, joins at 0, 100, 200, 300 and 400 ms pass, and a sixth at 500
            // ms is refused.
            int maxJoinsPerSecond = getConfig().getInt("max-joins-per-second", 5);
            
            if (joinsThisSecond > maxJoinsPerSecond) {
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, 
                    "§cServer is receiving too many connections!\n§fPlease try again in a few seconds.");
                return; // Stop processing this player
            }
        }

        // --- 2. SPECIFIC IP RATE LIMIT (Anti-Spam/Bots) ---
        if (ipConnectionTimes.containsKey(ip)) {
            long lastJoin = ipConnectionTimes.get(ip);
            
            // Fixed delay of 3 seconds (3000ms)
            if (currentTime - lastJoin < 3000) {
                // Each refused retry restarts the 3000 ms timer, so retrying every 2 s is refused
                // every time.
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, 
                        "§cYou are connecting too fast!\n§fPlease wait a few seconds before rejoining.");
                // Update the time so they stay blocked if they keep spamming.
                ipConnectionTimes.put(ip, currentTime);
                return;
            }
        }
        
       // --- 3. MAX ACCOUNTS PER IP ---
        // Counts online players connected from the same address
        long onlineFromIp = Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.getAddress() != null && 
                        p.getAddress().getAddress().getHostAddress().equals(ip))
                .count();
        
        int maxAccountsPerIp = getConfig().getInt("max-accounts-per-ip", 3);

        // Check against configured max accounts per IP
        if (onlineFromIp >= maxAccountsPerIp) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, 
                "§cToo many accounts connected from your network!\n§fDisconnect an account to join.");
            return;
        }

        // If they passed all checks, record this login attempt time
        ipConnectionTimes.put(ip, currentTime);
    }

    @Override
    public void onDisable() {
        // Cleanup map
        ipConnectionTimes.clear();
    }
}
