/*
 * Screens incoming logins and throttles player activity on a Bukkit server through a single
 * listener. Pre-login runs a fixed chain of checks: name format, config blacklist, global
 * lockdown, joins per second, per-IP cooldown, reconnect verification, then accounts per IP. An
 * async timer prunes the same IP timestamp maps those checks read. Join and quit events keep
 * per-player maps that the chat and command rate limits read, and repeated server-list pings get a
 * warning MOTD.
 */
package com.syveria.denyddos;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.java.JavaPlugin;

import shadow.io.papermc.paperlib.PaperLib;

public class DenyDdos extends JavaPlugin implements Listener {

    /**
     * Written on a cooldown rejection, on the verification kick and on success, so each of these
     * restarts that IP's cooldown.
     */
    private final Map<String, Long> ipConnectionTimes = new ConcurrentHashMap<>();
    private final Map<String, Long> ipPingTimes = new ConcurrentHashMap<>();
    private final Map<UUID, Long> playerChatTimes = new ConcurrentHashMap<>();
    private final Map<UUID, Long> playerCommandTimes = new ConcurrentHashMap<>();
    private final Map<UUID, Long> joinTimes = new ConcurrentHashMap<>();
    /**
     * Kept until disable, unlike the timestamp maps the timer prunes.
     */
    private final Set<String> verifiedIps = ConcurrentHashMap.newKeySet();
    private final Pattern validNamePattern = Pattern.compile("^[a-zA-Z0-9_]{3,16}$");

    /**
     * Only touched inside the synchronized pre-login handler, which serializes the async login
     * threads updating them.
     */
    private long lastGlobalJoinTime = 0;
    private int joinsThisSecond = 0;
    private long lockdownExpireTime = 0;

    @Override
    public void onEnable() {
        PaperLib.suggestPaper(this);
        saveDefaultConfig();
        getServer().getPluginManager().registerEvents(this, this);

        // Periodically drop connection and ping entries older than 10 seconds
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            long currentTime = System.currentTimeMillis();
            ipConnectionTimes.entrySet().removeIf(entry -> (currentTime - entry.getValue()) > 10000);
            ipPingTimes.entrySet().removeIf(entry -> (currentTime - entry.getValue()) > 10000);
        }, 12000L, 12000L);

        getLogger().info("DenyDDoS has been enabled");
    }

    /**
     * Synchronized so the global join counters are read and updated as one step.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public synchronized void onPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        String ip = event.getAddress().getHostAddress();
        String name = event.getName();
        long currentTime = System.currentTimeMillis();

        if (!validNamePattern.matcher(name).matches()) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, "§cInvalid username format.");
            return;
        }

        List<String> blacklistedIps = getConfig().getStringList("blacklisted-ips");
        if (blacklistedIps.contains(ip)) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, "§cYour IP is blacklisted from this server.");
            return;
        }

        // Checked before counting, so attempts during lockdown don't extend it.
        if (currentTime < lockdownExpireTime) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, "§cServer is under attack. \n§fPlease wait a minute.");
            return;
        }

        // Too many joins within one second puts the server into a one-minute lockdown
        if ((currentTime - lastGlobalJoinTime) > 1000) {
            // The window is fixed, not sliding, and restarts only after more than 1000 ms since
            // its first join. With the default limit of 5, joins at 0, 100, 200, 300, 400 and 500
            // ms reach a count of 6 and lock logins until 60500 ms.
            lastGlobalJoinTime = currentTime;
            joinsThisSecond = 1;
        } else {
            joinsThisSecond++;
            if (joinsThisSecond > getConfig().getInt("max-joins-per-second", 5)) {
                lockdownExpireTime = currentTime + 60000;
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, "§cServer is receiving too many connections!");
                return;
            }
        }

        // Rejected tries also refresh the timestamp. With the 3000 ms default, tries at 0 and 2000
        // ms push the earliest accepted time to 5000 ms.
        if (ipConnectionTimes.containsKey(ip)) {
            long lastJoin = ipConnectionTimes.getOrDefault(ip, 0L);
            if (currentTime - lastJoin < getConfig().getLong("connection-cooldown-ms", 3000L)) {
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, "§cYou are connecting too fast!\n§fPlease wait a few seconds before rejoining.");
                ipConnectionTimes.put(ip, currentTime);
                return;
            }
        }

        // First connection from an unknown IP is rejected; a reconnect is required to verify
        if (!verifiedIps.contains(ip)) {
            verifiedIps.add(ip);
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, "§cAnti-Bot Verification:\n§fPlease reconnect to the server to join.");
            // Because the time is recorded here, the required reconnect must also clear the
            // cooldown. A reconnect 1 s later is refused as too fast, while one 3 s later passes.
            ipConnectionTimes.put(ip, currentTime);
            return;
        }

        // With the default of 3, a fourth account from the same address is refused, and this
        // rejection leaves the IP timestamp untouched.
        long onlineFromIp = Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.getAddress() != null && p.getAddress().getAddress().getHostAddress().equals(ip))
                .count();

        if (onlineFromIp >= getConfig().getInt("max-accounts-per-ip", 3)) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, "§cToo many accounts connected from your network!\n§fDisconnect an account to join.");
            return;
        }

        ipConnectionTimes.put(ip, currentTime);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onServerListPing(ServerListPingEvent event) {
        String ip = event.getAddress().getHostAddress();
        long currentTime = System.currentTimeMillis();

        // The ping is only given a warning MOTD, never blocked. The time is stored on every ping,
        // so pings under a second apart keep seeing it.
        if (ipPingTimes.containsKey(ip)) {
            long lastPing = ipPingTimes.getOrDefault(ip, 0L);
            if (currentTime - lastPing < 1000L) {
                event.setMotd("§cStop spamming the server list!");
            }
        }
        ipPingTimes.put(ip, currentTime);
    }


    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        joinTimes.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // A rejoin starts the one-minute chat wait again.
        joinTimes.remove(uuid);
        playerChatTimes.remove(uuid);
        playerCommandTimes.remove(uuid);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        long currentTime = System.currentTimeMillis();

        // Players without a join entry, such as those already online when the plugin enabled, skip
        // the one-minute wait.
        if (joinTimes.containsKey(uuid)) {
            long timeOnline = currentTime - joinTimes.getOrDefault(uuid, 0L);
            if (timeOnline < 60000L) {
                player.sendMessage("§cYou must play for 1 minute before chatting.");
                event.setCancelled(true);
                return;
            }
        }

        // A missing entry defaults to 0, so the first message passes. Cancelled messages don't
        // update the time, so the 2 s gap counts from the last accepted one.
        if (currentTime - playerChatTimes.getOrDefault(uuid, 0L) < 2000L) {
            player.sendMessage("§cYou are chatting too fast!");
            event.setCancelled(true);
            return;
        }

        playerChatTimes.put(uuid, currentTime);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        long currentTime = System.currentTimeMillis();

        // As with chat, only accepted commands refresh the time.
        if (playerCommandTimes.containsKey(uuid) && (currentTime - playerCommandTimes.get(uuid) < 1000L)) {
            player.sendMessage("§cYou are using commands too fast!");
            event.setCancelled(true);
            return;
        }

        playerCommandTimes.put(uuid, currentTime);
    }

    @Override
    public void onDisable() {
        ipConnectionTimes.clear();
        ipPingTimes.clear();
        playerChatTimes.clear();
        playerCommandTimes.clear();
        joinTimes.clear();
        // Every address must pass the reconnect check again once the plugin is re-enabled.
        verifiedIps.clear();
    }
}
