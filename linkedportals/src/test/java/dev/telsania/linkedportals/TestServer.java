package dev.telsania.linkedportals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;

import standin.Console;
import standin.StandInServer;

/**
 * The stand-in server in a folder of its own, with the plugin loaded from the test class path the
 * way the server loads a jar, driven through its console words.
 */
final class TestServer implements AutoCloseable {
    /**
     * A portal in world (x 1..2, y 65..67, z 0) with an item frame (id 2) on its frame, a portal in
     * world_nether (x 11..12) with a lodestone beside it, the portal that the game itself leads to
     * (world_nether, z 5), and alice (id 1) in the first portal, holding a compass that tracks the
     * lodestone.
     */
    static final String[] LINKABLE_PORTAL = {
            "fill world 0 64 0 3 68 0 obsidian",
            "fill world 1 65 0 2 67 0 nether_portal x",
            "fill world_nether 10 64 0 13 68 0 obsidian",
            "fill world_nether 11 65 0 12 67 0 nether_portal x",
            "setblock world_nether 14 65 0 lodestone",
            "fill world_nether 1 65 5 2 67 5 nether_portal x",
            "join alice world 1.5 65 0.5",
            "spawn item_frame world 0 65 -1 north",
            "give alice compass world_nether 14 65 0",
    };

    final File folder;
    final StandInServer server;
    final LinkedPortals plugin;
    /**
     * What the server printed while it started.
     */
    final String started;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final Console console;
    /**
     * Characters of output already handed back by run. The next call returns only what follows.
     */
    private int read;

    /**
     * Starts with the given lines as plugins/LinkedPortals/config.yml, or with the bundled one when
     * there are none.
     */
    TestServer(File folder, String... config) throws Exception {
        this.folder = folder;
        if (config.length > 0) {
            File configFile = new File(folder, "plugins/LinkedPortals/config.yml");
            // Makes plugins/LinkedPortals so the file is in place before the plugin loads.
            configFile.getParentFile().mkdirs();
            // One argument per YAML line with no final newline, so leading spaces in the arguments
            // carry the nesting.
            Files.writeString(configFile.toPath(), String.join("\n", config));
        }
        // UTF-8 here matches the decoding in run.
        PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        server = new StandInServer(folder, out);
        plugin = (LinkedPortals) server.load(getClass().getClassLoader());
        console = new Console(server, out);
        // With no lines, run returns everything printed so far, which is the startup output, and
        // moves read past it.
        started = run();
    }

    /**
     * Runs console lines, a tick after each, and returns what was printed since the last call.
     */
    String run(String... lines) {
        for (String line : lines) {
            console.execute(line);
        }
        // The whole buffer is decoded on every call and cut at read. read counts chars of that
        // same decoding, not bytes.
        String all = bytes.toString(StandardCharsets.UTF_8);
        String printed = all.substring(read);
        read = all.length();
        return printed;
    }

    String file(String path) throws IOException {
        return Files.readString(new File(folder, path).toPath());
    }

    ItemFrame frame(int id) {
        return (ItemFrame) entity(id);
    }

    Entity entity(int id) {
        // Entities are looked up by a string name, so a numeric id is passed as its text.
        return server.getEntity(String.valueOf(id));
    }

    Player player(String name) {
        // Players come from the same lookup, under their name.
        return (Player) server.getEntity(name);
    }

    @Override
    public void close() {
        // Runs at the end of each try block, before a test starts its next server.
        server.stop();
    }
}
