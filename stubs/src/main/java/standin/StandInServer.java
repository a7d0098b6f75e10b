// Host stand-in: a small server in place of the Minecraft server, which no registry here serves.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockCanBuildEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntityPortalExitEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Holds the worlds world, world_nether and world_the_end, the players and the plug-ins, which keep
 * their data in plugins/NAME under the server folder. The console sender and the players print what
 * they receive to out.
 */
public final class StandInServer implements Server {
    private final File folder;
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Scheduler scheduler = new Scheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console;
    private int lastEntityId;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        for (String name : new String[] {"world", "world_nether", "world_the_end"}) {
            worlds.put(name, new World(name));
        }
        console = new ConsoleCommandSender() {
            @Override
            public void sendMessage(String message) {
                out.println(ChatColor.stripColor(message));
            }

            @Override
            public boolean hasPermission(String name) {
                return true;
            }
        };
        Bukkit.setServer(this);
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.17)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.17-R0.1-standin";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Loads a plug-in jar in a class loader of its own and enables it. */
    public JavaPlugin load(File jar) throws IOException, ReflectiveOperationException {
        return load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
    }

    /** Loads the plug-in whose plugin.yml the class loader holds, and enables it. */
    public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        JavaPlugin plugin = JavaPluginLoader.load(this, loader, new File(folder, "plugins"));
        plugins.add(plugin);
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), ex);
            disable(plugin);
        }
        return plugin;
    }

    /** Disables every plug-in: its onDisable runs, then its tasks and listeners go. */
    public void stop() {
        plugins.forEach(this::disable);
    }

    private void disable(JavaPlugin plugin) {
        plugin.setEnabled(false);
        scheduler.cancelTasks(plugin);
        pluginManager.unregister(plugin);
    }

    /** Runs the due tasks, then counts every entity's portal cooldown down. */
    public void tick() {
        scheduler.tick();
        for (World world : worlds.values()) {
            for (Entity entity : world.getEntities()) {
                entity.setPortalCooldown(Math.max(entity.getPortalCooldown() - 1, 0));
            }
        }
    }

    /** The plug-in command of that name, or null. */
    public PluginCommand getPluginCommand(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.isEnabled() && plugin.getCommand(name) != null) {
                return plugin.getCommand(name);
            }
        }
        return null;
    }

    public World getWorld(String name) {
        World world = worlds.get(name);
        if (world == null) {
            throw new IllegalArgumentException("No world " + name);
        }
        return world;
    }

    public Player join(String name, Location location) {
        Player player = new Player(++lastEntityId, name, location, out);
        players.put(name, player);
        return player;
    }

    /** An item frame hangs facing the given way; other entities ignore it. */
    public Entity spawn(EntityType type, Location location, BlockFace facing) {
        if (type == EntityType.ITEM_FRAME || type == EntityType.GLOW_ITEM_FRAME) {
            return new ItemFrame(++lastEntityId, type, location, facing);
        }
        return new Entity(++lastEntityId, type, location);
    }

    /** A player by name, or any entity by id. */
    public Entity getEntity(String nameOrId) {
        if (players.containsKey(nameOrId)) {
            return players.get(nameOrId);
        }
        for (World world : worlds.values()) {
            for (Entity entity : world.getEntities()) {
                if (String.valueOf(entity.getEntityId()).equals(nameOrId)) {
                    return entity;
                }
            }
        }
        throw new IllegalArgumentException("No player or entity " + nameOrId);
    }

    public List<Entity> getEntities() {
        List<Entity> entities = new ArrayList<>();
        worlds.values().forEach(world -> entities.addAll(world.getEntities()));
        return entities;
    }

    /** The player uses the entity with its main hand; an empty item frame takes the item held. */
    public void use(Player player, Entity target) {
        if (call(new PlayerInteractEntityEvent(player, target, EquipmentSlot.HAND))) {
            return;
        }
        ItemStack held = player.getInventory().getItem(EquipmentSlot.HAND);
        if (target instanceof ItemFrame frame && frame.getItem().getType() == Material.AIR
                && held.getType() != Material.AIR) {
            // The whole held stack goes into the frame here, while vanilla puts one item in and,
            // outside creative, takes only that one from the hand.
            frame.setItem(held);
            player.getInventory().setItem(EquipmentSlot.HAND, new ItemStack(Material.AIR));
        }
    }

    /** A hit knocks the item out of an item frame; an empty frame breaks. */
    public void hit(Entity damager, Entity target) {
        if (call(new EntityDamageByEntityEvent(damager, target)) || !(target instanceof ItemFrame frame)) {
            return;
        }
        // Nothing drops here, while in vanilla, outside creative, the knocked-out item and a
        // broken frame drop as items.
        if (frame.getItem().getType() == Material.AIR) {
            frame.remove();
        } else {
            frame.setItem(new ItemStack(Material.AIR));
        }
    }

    /** The block is set when neither event is cancelled. */
    public void place(Block block, Material material) {
        if (call(new BlockCanBuildEvent(block, material))) {
            return;
        }
        BlockData replaced = block.getBlockData();
        block.setType(material);
        if (call(new BlockPlaceEvent(block))) {
            block.setBlockData(replaced);
        }
    }

    /**
     * The entity uses the portal block that its box touches, unless its portal cooldown runs. A
     * nether portal leads to the paired world, x and z divided by 8 into the nether and multiplied
     * by 8 out of it; an end portal or gateway to world_the_end at 100 49 0. Unless the event is
     * cancelled, the entity arrives at the nearest nether portal block within the event's search
     * radius of its destination, or at the destination itself.
     */
    public void portal(Entity entity) {
        Block portal = touchedPortal(entity);
        if (portal == null || entity.getPortalCooldown() > 0) {
            return;
        }
        Location from = entity.getLocation();
        boolean nether = portal.getType() == Material.NETHER_PORTAL;
        // Any world but world_nether counts as the way in, so a nether portal in world_the_end
        // leads to world_nether, while vanilla nether portals do nothing in the End.
        boolean intoNether = !entity.getWorld().getName().equals("world_nether");
        double scale = intoNether ? 1 / 8.0 : 8;
        // An end portal or gateway always leads to world_the_end here, even from there, while in
        // vanilla an end portal in the End leads to the overworld and a gateway stays in the End.
        Location to = nether
                ? new Location(getWorld(intoNether ? "world_nether" : "world"), from.getX() * scale, from.getY(),
                        from.getZ() * scale, from.getYaw(), from.getPitch())
                : new Location(getWorld("world_the_end"), 100, 49, 0, from.getYaw(), from.getPitch());
        int radius = intoNether ? 16 : 128;
        Location destination;
        if (entity instanceof Player player) {
            PlayerPortalEvent event = new PlayerPortalEvent(player, from, to,
                    nether ? TeleportCause.NETHER_PORTAL : TeleportCause.END_PORTAL, radius);
            destination = call(event) ? null : event.getTo();
            radius = event.getSearchRadius();
        } else {
            EntityPortalEvent event = new EntityPortalEvent(entity, from, to, radius);
            destination = call(event) ? null : event.getTo();
            radius = event.getSearchRadius();
        }
        if (destination == null) {
            return;
        }
        // No portal is built when none is in range, while vanilla would create one near the
        // destination.
        Block exit = nearestNetherPortal(destination, radius);
        Location arrival = exit == null ? destination : new Location(exit.getWorld(), exit.getX() + 0.5, exit.getY(),
                exit.getZ() + 0.5, from.getYaw(), from.getPitch());
        entity.moveTo(arrival);
        if (!(entity instanceof Player)) {
            call(new EntityPortalExitEvent(entity, from, arrival));
        }
    }

    private Block touchedPortal(Entity entity) {
        Location min = entity.getBoundingBox().getMin().toLocation(entity.getWorld());
        Location max = entity.getBoundingBox().getMax().toLocation(entity.getWorld());
        for (int x = min.getBlockX(); x <= max.getBlockX(); x++) {
            for (int y = min.getBlockY(); y <= max.getBlockY(); y++) {
                for (int z = min.getBlockZ(); z <= max.getBlockZ(); z++) {
                    Block block = entity.getWorld().getBlockAt(x, y, z);
                    Material type = block.getType();
                    if (type == Material.NETHER_PORTAL || type == Material.END_PORTAL
                            || type == Material.END_GATEWAY) {
                        return block;
                    }
                }
            }
        }
        return null;
    }

    /** Measured from the block's centre; ties go to the lowest block. */
    private Block nearestNetherPortal(Location destination, int radius) {
        Comparator<Block> byDistance = Comparator.comparingDouble(block -> centre(block).distanceSquared(destination));
        return destination.getWorld().getSetBlocks().stream()
                .filter(block -> block.getType() == Material.NETHER_PORTAL)
                .filter(block -> centre(block).distanceSquared(destination) <= (double) radius * radius)
                .min(byDistance.thenComparingInt(Block::getY).thenComparingInt(Block::getX)
                        .thenComparingInt(Block::getZ))
                .orElse(null);
    }

    private static Location centre(Block block) {
        return new Location(block.getWorld(), block.getX() + 0.5, block.getY() + 0.5, block.getZ() + 0.5);
    }

    /** Fires the event; true when it ends cancelled. */
    private boolean call(Event event) {
        pluginManager.callEvent(event);
        return event.isCancelled();
    }
}
