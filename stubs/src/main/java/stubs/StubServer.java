// Stand-in for a game server: loads one plugin jar, then fires its events from console commands.
package stubs;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.util.*;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StubServer implements Server, PluginManager, BukkitScheduler {

    private static final String USAGE = "Commands: connect NAME IP | ping IP | chat NAME TEXT | cmd NAME /TEXT"
            + " | quit NAME | tick N | stop";

    private record Handler(Listener listener, Method method, EventHandler info) {
    }

    private record Task(Runnable task, long start, long period) {
    }

    private record OnlinePlayer(StubServer server, String name, UUID getUniqueId, InetSocketAddress getAddress) implements Player {

        @Override
        public void sendMessage(String message) {
            server.print("to " + name + ": " + message);
        }
    }

    private final File pluginsFolder;
    private final StringBuilder out = new StringBuilder();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<String, OnlinePlayer> players = new HashMap<>();
    private long currentTick;
    private JavaPlugin plugin;

    public StubServer(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1 || !new File(args[0]).exists()) {
            System.out.println("Usage: java -jar stubs/target/server.jar <plugin jar>");
            return;
        }
        StubServer server = new StubServer(new File("plugins"));
        System.out.print(server.load(new File(args[0])));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            System.out.print(server.run(line));
        }
        server.plugin.onDisable();
        System.out.print(server.flush());
    }

    /** Loads and enables the plugin in a jar or classes folder. */
    public String load(File jar) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, name), new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                print("[" + name + "] " + record.getMessage());
            }
        });
        plugin.onEnable();
        return flush();
    }

    /** Runs one console line and returns what it printed. */
    public String run(String line) {
        String[] words = line.trim().split("\\s+", 3);
        try {
            switch (words[0]) {
                case "connect" -> connect(words[1], InetAddress.getByName(words[2]));
                case "ping" -> {
                    ServerListPingEvent ping = new ServerListPingEvent(InetAddress.getByName(words[1]), "A Minecraft Server");
                    callEvent(ping);
                    print("MOTD: " + ping.getMotd());
                }
                case "chat" -> fire(new AsyncPlayerChatEvent(online(words[1])), "<" + words[1] + "> " + words[2]);
                case "cmd" -> fire(new PlayerCommandPreprocessEvent(online(words[1])), words[1] + " issued server command: " + words[2]);
                case "quit" -> {
                    callEvent(new PlayerQuitEvent(online(words[1])));
                    players.remove(words[1]);
                    print(words[1] + " left the game");
                }
                case "tick" -> tick(Long.parseLong(words[1]));
                default -> print(USAGE);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            print(USAGE);
        } catch (IOException | IllegalArgumentException e) {
            print(e.getMessage());
        }
        return flush();
    }

    private void connect(String name, InetAddress address) {
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, address);
        callEvent(login);
        if (login.getKickMessage() != null) {
            print(name + " was kicked: " + login.getKickMessage());
            return;
        }
        OnlinePlayer player = new OnlinePlayer(this, name, UUID.nameUUIDFromBytes(name.getBytes()),
                new InetSocketAddress(address, 25565));
        players.put(name, player);
        callEvent(new PlayerJoinEvent(player));
        print(name + " joined the game");
    }

    private void fire(Event event, String line) {
        callEvent(event);
        if (!event.isCancelled()) {
            print(line);
        }
    }

    private void tick(long n) {
        for (long i = 0; i < n; i++) {
            currentTick++;
            for (Task t : tasks) {
                if (currentTick >= t.start() && (currentTick - t.start()) % t.period() == 0) {
                    t.task().run();
                }
            }
        }
    }

    private void callEvent(Event event) {
        for (Handler h : handlers) {
            if (h.method().getParameterTypes()[0].isInstance(event) && !(event.isCancelled() && h.info().ignoreCancelled())) {
                try {
                    h.method().invoke(h.listener(), event);
                } catch (ReflectiveOperationException e) {
                    // A handler exception ends the event and escapes run; Bukkit logs it and still
                    // calls the remaining handlers.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are scanned, so a private or package-private @EventHandler is never
        // called, unlike Bukkit, which also scans declared methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info != null) {
                handlers.add(new Handler(listener, m, info));
            }
        }
        handlers.sort(Comparator.comparing((Handler h) -> h.info().priority()));
    }

    @Override
    public void runTaskTimerAsynchronously(Plugin owner, Runnable task, long delay, long period) {
        // Only records the task; it runs on the calling thread during tick commands, whereas
        // Bukkit runs it on a worker thread as server ticks pass.
        tasks.add(new Task(task, currentTick + delay, period));
    }

    @Override
    public String getName() {
        // A fixed name, never "Paper", where Bukkit reports the running implementation, so the
        // PaperLib check always logs its warning.
        return "StubServer";
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    private OnlinePlayer online(String name) {
        OnlinePlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        return player;
    }

    private void print(String line) {
        out.append(line.replaceAll("§.", "")).append('\n');
    }

    private String flush() {
        String printed = out.toString();
        out.setLength(0);
        return printed;
    }
}
