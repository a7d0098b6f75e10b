// Host stand-in: the server console, which reads words from standard input and runs a tick after each line.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.bukkit.Axis;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Orientable;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;

public final class Console {
    private final StandInServer server;
    private final PrintStream out;

    public Console(StandInServer server, PrintStream out) {
        this.server = server;
        this.out = out;
    }

    /** java -jar bukkit-standin.jar PLUGIN.jar...: the server folder is the current one. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        for (String jar : args) {
            server.load(new File(jar));
        }
        Console console = new Console(server, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && console.execute(line)) {
            // each line runs in execute
        }
        server.stop();
        System.exit(0);
    }

    /** Runs one line, then one server tick; false for stop. */
    public boolean execute(String line) {
        String[] words = line.stripLeading().split(" +", -1);
        try {
            if (words[0].equals("stop")) {
                return false;
            }
            run(words);
        } catch (RuntimeException ex) {
            out.println("Error: " + ex);
        }
        // Every line here is followed by one tick, even an empty or failed one, whereas a real
        // server ticks on its own clock about twenty times a second, so timed plug-in work
        // advances only as lines arrive.
        server.tick();
        return true;
    }

    private void run(String[] w) {
        switch (w[0]) {
            case "" -> { }
            case "tick" -> {
                for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) {
                    server.tick();
                }
            }
            case "as" -> command(player(w[1]), Arrays.copyOfRange(w, 2, w.length));
            case "complete" -> complete(w[1].equals("as") ? player(w[2]) : server.getConsoleSender(),
                    Arrays.copyOfRange(w, w[1].equals("as") ? 3 : 1, w.length));
            // Unlike the game's setblock and fill, the coordinates follow a world name, and a
            // log's axis is a separate last word instead of a block state.
            case "setblock" -> fill(location(w, 1), location(w, 1), w[5], w.length > 6 ? w[6] : null);
            case "fill" -> fill(location(w, 1), location(new String[] {w[1], w[5], w[6], w[7]}, 0), w[8],
                    w.length > 9 ? w[9] : null);
            case "join" -> out.println(server.join(w[1], location(w, 2)).getName() + " joined at " + location(w, 2));
            case "perm" -> {
                boolean value = w.length < 4 || Boolean.parseBoolean(w[3]);
                player(w[1]).setPermission(w[2], value);
                out.println(w[1] + " has " + w[2] + " = " + value);
            }
            case "spawn" -> {
                BlockFace facing = w.length > 6 ? BlockFace.valueOf(upper(w[6])) : BlockFace.NORTH;
                Entity entity = server.spawn(EntityType.valueOf(upper(w[1])), location(w, 2), facing);
                out.println("Spawned " + entity.getType() + " with id " + entity.getEntityId());
            }
            case "give" -> give(w);
            case "use" -> server.use(player(w[1]), server.getEntity(w[2]));
            case "hit" -> server.hit(server.getEntity(w[1]), server.getEntity(w[2]));
            case "place" -> {
                player(w[1]);
                server.place(location(w, 2).getBlock(), Material.valueOf(upper(w[6])));
            }
            // Unlike the game's tp, the destination starts with a world name, and the target may
            // be an entity id as well as a player name.
            case "tp" -> {
                server.getEntity(w[1]).teleport(location(w, 2), TeleportCause.COMMAND);
                where(server.getEntity(w[1]));
            }
            case "portal" -> {
                server.portal(server.getEntity(w[1]));
                where(server.getEntity(w[1]));
            }
            case "list" -> server.getEntities().forEach(this::list);
            default -> command(server.getConsoleSender(), w);
        }
    }

    private void command(CommandSender sender, String[] words) {
        PluginCommand command = server.getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Completes the last argument; with none, an empty one. */
    private void complete(CommandSender sender, String[] words) {
        PluginCommand command = server.getPluginCommand(words[0]);
        String[] args = words.length > 1 ? Arrays.copyOfRange(words, 1, words.length) : new String[] {""};
        out.println(command == null ? "Unknown command: " + words[0] : command.tabComplete(sender, words[0], args));
    }

    /** Sets every block of the box between the two corners, which lie in the first one's world. */
    private void fill(Location from, Location to, String material, String axis) {
        for (int x = Math.min(from.getBlockX(), to.getBlockX()); x <= Math.max(from.getBlockX(), to.getBlockX()); x++) {
            for (int y = Math.min(from.getBlockY(), to.getBlockY()); y <= Math.max(from.getBlockY(), to.getBlockY()); y++) {
                for (int z = Math.min(from.getBlockZ(), to.getBlockZ()); z <= Math.max(from.getBlockZ(), to.getBlockZ()); z++) {
                    BlockData data = Material.valueOf(upper(material)).createBlockData();
                    if (axis != null) {
                        ((Orientable) data).setAxis(Axis.valueOf(upper(axis)));
                    }
                    from.getWorld().getBlockAt(x, y, z).setBlockData(data);
                }
            }
        }
    }

    /** give PLAYER MATERIAL [WORLD X Y Z] [offhand]: a compass with a location tracks the lodestone there. */
    private void give(String[] w) {
        // Unlike the game's give, there is no count, and the item goes straight into a hand slot,
        // replacing what it held; a location after the material makes it a lodestone compass.
        boolean offHand = w[w.length - 1].equals("offhand");
        ItemStack item = new ItemStack(Material.valueOf(upper(w[2])));
        if (w.length - (offHand ? 1 : 0) > 3) {
            ((CompassMeta) item.getItemMeta()).setLodestone(location(w, 3));
        }
        player(w[1]).getInventory().setItem(offHand ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND, item);
        out.println(w[1] + " holds " + item);
    }

    private void list(Entity entity) {
        String line = entity.getEntityId() + " " + entity.getType() + " at " + entity.getLocation();
        if (entity instanceof ItemFrame frame) {
            line += ", holding " + frame.getItem() + ", " + (frame.isVisible() ? "visible" : "not visible");
        } else if (entity instanceof Player player) {
            line += ", " + player.getName() + " holding " + player.getInventory().getItemInMainHand()
                    + ", off hand " + player.getInventory().getItemInOffHand();
        }
        out.println(line);
    }

    private void where(Entity entity) {
        out.println((entity instanceof Player ? entity.toString() : entity.getType() + " " + entity.getEntityId())
                + " is at " + entity.getLocation());
    }

    private Player player(String name) {
        if (server.getEntity(name) instanceof Player player) {
            return player;
        }
        throw new IllegalArgumentException(name + " is not a player");
    }

    private Location location(String[] w, int at) {
        World world = server.getWorld(w[at]);
        return new Location(world, Double.parseDouble(w[at + 1]), Double.parseDouble(w[at + 2]),
                Double.parseDouble(w[at + 3]));
    }

    private static String upper(String name) {
        return name.toUpperCase(Locale.ROOT);
    }
}
