/*
 * Loads the plugin built into target/classes into a StubServer whose plugins folder is a new JUnit
 * temp directory for each test, then drives it with console lines and checks the printed text.
 * start writes config.yml before loading, so the plugin's enable step reads exactly that text.
 * expect checks only the output of its own line, since run empties the buffer each time. The tests
 * sleep in real time to get past the plugin's time windows, while scheduled tasks run only when a
 * tick command advances the tick counter.
 */
package com.syveria.denyddos;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StubServer;

class DenyDdosTest {

    @TempDir
    Path plugins;

    /**
     * The file already exists when the plugin enables, so saveDefaultConfig leaves it alone, and
     * any key it lacks falls back to the default the plugin passes to getInt or getLong; a YAML
     * flow map such as {a: 1, b: 2} sets several keys in one string.
     */
    private StubServer start(String config) throws Exception {
        Files.createDirectories(plugins.resolve("DenyDdos"));
        Files.writeString(plugins.resolve("DenyDdos/config.yml"), config);
        StubServer server = new StubServer(plugins.toFile());
        server.load(new File("target/classes"));
        return server;
    }

    /**
     * The failure message carries the actual output, so a mismatch shows what was printed instead.
     */
    private static void expect(StubServer server, String line, String printed) {
        String out = server.run(line);
        assertTrue(out.contains(printed), line + " printed " + out);
    }

    @Test
    void enableWritesConfigAndNextStartReadsEdits() throws Exception {
        // No config.yml exists yet, so saveDefaultConfig copies the jar's default file, which the
        // next assertion reads back.
        String log = new StubServer(plugins.toFile()).load(new File("target/classes"));
        // "Paper" matches PaperLib's warning, which is logged because StubServer reports its name
        // as StubServer.
        assertTrue(log.contains("Paper") && log.contains("DenyDDoS has been enabled"), log);
        assertTrue(Files.readString(plugins.resolve("DenyDdos/config.yml")).contains("connection-cooldown-ms: 3000"));
        // A second server over the same folder reads the file start just rewrote, so the edited
        // blacklist is in force.
        expect(start("blacklisted-ips: [127.0.0.9]"), "connect Steve 127.0.0.9", "blacklisted");
    }

    @Test
    void loginChecksRunInOrder() throws Exception {
        StubServer server = start("{connection-cooldown-ms: 200, max-accounts-per-ip: 1, blacklisted-ips: [127.0.0.9]}");
        // The invalid name is refused even from the blacklisted address, so the name check must
        // come first.
        expect(server, "connect x 127.0.0.9", "Invalid username format.");
        expect(server, "connect Steve 127.0.0.9", "blacklisted");
        // A new address that passes the earlier checks gets the verification kick, and an
        // immediate retry then meets the 200 ms cooldown.
        expect(server, "connect Steve 127.0.0.5", "Anti-Bot Verification");
        expect(server, "connect Steve 127.0.0.5", "connecting too fast");
        // 250 ms exceeds the 200 ms cooldown, so this retry is let in.
        Thread.sleep(250);
        expect(server, "connect Steve 127.0.0.5", "Steve joined");
        Thread.sleep(250);
        expect(server, "connect Alex 127.0.0.5", "Too many accounts");
    }

    @Test
    void joinFloodStartsLockdown() throws Exception {
        // With a limit of 2, the third join in the same second is refused, and lockdown then turns
        // away even Steve.
        StubServer server = start("max-joins-per-second: 2");
        server.run("connect Steve 127.0.0.1");
        server.run("connect Alex 127.0.0.2");
        expect(server, "connect Notch 127.0.0.3", "receiving too many connections!");
        expect(server, "connect Steve 127.0.0.1", "Server is under attack");
    }

    @Test
    void secondPingWithinASecondGetsWarning() throws Exception {
        // An empty file loads as a null document, which FileConfiguration turns into an empty map,
        // so every setting takes its default.
        StubServer server = start("");
        expect(server, "ping 127.0.0.1", "MOTD: A Minecraft Server");
        expect(server, "ping 127.0.0.1", "MOTD: Stop spamming the server list!");
        // The ping limit is per address, so another IP still sees the normal MOTD.
        expect(server, "ping 127.0.0.2", "MOTD: A Minecraft Server");
    }

    @Test
    void chatWaitsAMinuteAfterJoinThenTwoSecondsBetweenMessages() throws Exception {
        // Until load runs, no handlers are registered, so Alex's join passes unchecked.
        StubServer server = new StubServer(plugins.toFile());
        server.run("connect Alex 127.0.0.2");
        server.load(new File("target/classes"));
        server.run("connect Steve 127.0.0.1");
        // 3100 ms clears the 3000 ms default cooldown written on load, so the second connect joins
        // after the verification kick.
        Thread.sleep(3100);
        server.run("connect Steve 127.0.0.1");
        String out = server.run("chat Steve hello");
        // The chat line is printed only when the event is not cancelled, so a missing "<Steve>"
        // means the plugin cancelled it.
        assertTrue(out.contains("must play for 1 minute") && !out.contains("<Steve>"), out);
        // Alex joined before the plugin was enabled
        expect(server, "chat Alex hello", "<Alex> hello");
        // The second message from Alex comes within two seconds of the first.
        expect(server, "chat Alex again", "chatting too fast");
    }

    @Test
    void commandsOneASecondUntilQuit() throws Exception {
        // A cooldown of 0 lets the retry after the verification kick join at once.
        StubServer server = start("connection-cooldown-ms: 0");
        server.run("connect Steve 127.0.0.1");
        server.run("connect Steve 127.0.0.1");
        expect(server, "cmd Steve /spawn", "Steve issued server command: /spawn");
        expect(server, "cmd Steve /spawn", "using commands too fast");
        // The third /spawn, right after rejoining, only passes if quitting cleared Steve's command
        // timestamp.
        server.run("quit Steve");
        server.run("connect Steve 127.0.0.1");
        expect(server, "cmd Steve /spawn", "Steve issued server command: /spawn");
    }

    @Test
    void cleanupDropsConnectionTimesOlderThanTenSeconds() throws Exception {
        // A 60 s cooldown would refuse the final connect unless cleanup has dropped the stored
        // time.
        StubServer server = start("connection-cooldown-ms: 60000");
        server.run("connect Steve 127.0.0.1");
        Thread.sleep(10100);
        // The sleep ages the entry past ten seconds; 12000 ticks then run every scheduled task
        // whose first run falls in that span, synchronously on this thread.
        server.run("tick 12000");
        expect(server, "connect Steve 127.0.0.1", "Steve joined");
    }
}
