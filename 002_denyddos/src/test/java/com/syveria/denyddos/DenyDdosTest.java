/*
 * Runs a plugin build that logs "DenyDdos enabled" and defaults max-accounts-per-ip to 3 in the
 * same harness. It checks that an edited config is read on the next start and that the cooldown,
 * join-rate and account checks answer in that order.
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

    private StubServer start(String config) throws Exception {
        Files.createDirectories(plugins.resolve("DenyDdos"));
        Files.writeString(plugins.resolve("DenyDdos/config.yml"), config);
        StubServer server = new StubServer(plugins.toFile());
        server.load(new File("target/classes"));
        return server;
    }

    private static void expect(StubServer server, String line, String printed) {
        String out = server.run(line);
        assertTrue(out.contains(printed), line + " printed " + out);
    }

    @Test
    void enableWritesConfigAndNextStartReadsEdits() throws Exception {
        String log = new StubServer(plugins.toFile()).load(new File("target/classes"));
        assertTrue(log.contains("Paper") && log.contains("DenyDdos enabled"), log);
        assertTrue(Files.readString(plugins.resolve("DenyDdos/config.yml")).contains("max-accounts-per-ip: 3"));
        // A limit of 0 refuses even the first account from an address.
        expect(start("max-accounts-per-ip: 0"), "connect Steve 127.0.0.1", "Too many accounts");
    }

    @Test
    void loginChecksRunInOrder() throws Exception {
        StubServer server = start("{max-joins-per-second: 2, max-accounts-per-ip: 1}");
        expect(server, "connect Steve 127.0.0.1", "Steve joined");
        // Alex reuses the address Steve just joined from, so the cooldown answers first; the retry
        // is then the third join this second and exceeds max-joins-per-second 2.
        expect(server, "connect Alex 127.0.0.1", "connecting too fast");
        expect(server, "connect Alex 127.0.0.1", "receiving too many connections!");
        // After 1.1 s the join-rate window has passed, and a new address joins.
        Thread.sleep(1100);
        expect(server, "connect Alex 127.0.0.2", "Alex joined");
        // The further 3 s lets the cooldown lapse, so only the account limit of 1 is left to
        // refuse Notch while Steve is online.
        Thread.sleep(3000);
        expect(server, "connect Notch 127.0.0.1", "Too many accounts");
    }
}
