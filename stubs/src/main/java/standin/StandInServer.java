// Part of the Minecraft server stand-in: a console server that loads plugin jars, runs a main
// thread for the scheduler and takes typed lines (see the README). Players, their permissions and
// their client packets are made up by those lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.comphenix.protocol.PacketType;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Stands in for the server, the plugin manager and the scheduler at once. It installs itself
 * through Bukkit.setServer, enables the loaded plugins in load order on a single-threaded executor
 * that plays the main thread, and turns typed lines into joins, quits, client packets and
 * commands.
 */
public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final String minecraftVersion;
    private final File pluginsFolder;
    private final PrintStream out;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<Plugin> enabled = new LinkedHashSet<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Server thread"));
    private final ExecutorService networkThread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Netty Server IO"));
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public String getName() {
            return "Server";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            out.println(strip(message));
        }
    };

    /**
     * Becomes the server behind Bukkit. Data folders are made in pluginsFolder, and all that the
     * console shows goes to out.
     */
    public StandInServer(String minecraftVersion, boolean protocolLib, File pluginsFolder, PrintStream out) {
        this.minecraftVersion = minecraftVersion;
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        Bukkit.setServer(this);
        if (protocolLib) plugins.put("ProtocolLib", new StandInProtocolLib());
    }

    /**
     * Arguments: plugin jars, --minecraft-version X.Y.Z (default 1.21.4), --without-protocollib.
     */
    public static void main(String[] args) throws Exception {
        List<String> options = new ArrayList<>(List.of(args));
        int version = options.indexOf("--minecraft-version");
        StandInServer server = new StandInServer(version < 0 ? "1.21.4" : options.remove(version + 1),
                !options.remove("--without-protocollib"), new File("plugins"), System.out);
        options.remove("--minecraft-version");
        for (String jar : options) server.load(new File(jar));
        server.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            try {
                server.run(line);
            } catch (Exception e) {
                e.printStackTrace(server.out);
            }
        }
        server.stop();
    }

    /**
     * Loads a plugin jar (or classes folder) as a server loads plugins/: plugin.yml's main class
     * in a class loader of its own, data folder plugins/NAME.
     */
    public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(pluginsFolder, description.getName()), loader, logger(description.getName()));
        plugins.put(description.getName(), plugin);
        for (String name : description.getCommands()) commands.put(name, new PluginCommand(plugin));
    }

    public void start() throws Exception {
        onMain(() -> {
            for (Plugin plugin : plugins.values()) {
                out.println("[INFO] Enabling " + plugin.getName());
                enabled.add(plugin);
                plugin.onEnable();
            }
            return null;
        });
        out.println("[INFO] Done (Minecraft " + minecraftVersion + " stand-in)");
    }

    public void stop() throws Exception {
        onMain(() -> {
            List<Plugin> running = new ArrayList<>(enabled);
            Collections.reverse(running);
            running.forEach(this::disablePlugin);
            return null;
        });
        mainThread.shutdownNow();
        networkThread.shutdownNow();
    }

    /**
     * Runs one typed console line: join, quit, packet, sleep, as, tab, or a console command.
     */
    public void run(String line) throws Exception {
        String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "" -> { }
            case "join" -> {
                // Unlike Bukkit, joining and quitting here fire no PlayerJoinEvent or
                // PlayerQuitEvent, so plugins see a player only through calls such as
                // getOnlinePlayers or getPlayerExact.
                players.put(words[1].toLowerCase(Locale.ROOT), new StandInPlayer(words[1], Set.of(Arrays.copyOfRange(words, 2, words.length))));
                out.println("[INFO] " + words[1] + " joined the game");
            }
            case "quit" -> {
                player(words[1]).online = false;
                players.remove(words[1].toLowerCase(Locale.ROOT));
                out.println("[INFO] " + words[1] + " left the game");
            }
            case "packet" -> {
                // Sent back to back off the main thread, as a network thread would.
                StandInPlayer player = player(words[1]);
                PacketType type = (PacketType) PacketType.Play.Client.class.getField(words[2]).get(null);
                int count = words.length > 3 ? Integer.parseInt(words[3]) : 1;
                networkThread.submit(() -> {
                    for (int i = 0; i < count; i++) StandInProtocolLib.receive(player, type);
                }).get();
            }
            case "sleep" -> Thread.sleep(Long.parseLong(words[1]));
            case "as" -> perform(player(words[1]), line.stripLeading().split(" +", 3)[2]);
            default -> perform(console, line.stripLeading());
        }
    }

    private void perform(CommandSender sender, String text) throws Exception {
        if (!text.startsWith("tab ")) {
            onMain(() -> dispatchCommand(sender, text));
            return;
        }
        // A last word left empty ("tab antifakelag status ") asks for every completion.
        String[] words = text.substring(4).split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        out.println(command == null ? List.of() : onMain(() -> command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length))));
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return player;
    }

    private <T> T onMain(Callable<T> task) throws Exception {
        return mainThread.submit(task).get();
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private static String strip(String message) {
        return message.replaceAll(ChatColor.COLOR_CHAR + ".", "");
    }

    @Override
    public String getVersion() {
        return "Stand-in (MC: " + minecraftVersion + ")";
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

    @Override
    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.id.equals(id)).findFirst().orElse(null);
    }

    /**
     * Runs a plugin's command, or say, which tells everyone.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (words[0].equals("say")) {
            console.sendMessage("[" + sender.getName() + "] " + String.join(" ", args));
            players.values().forEach(player -> player.sendMessage("[" + sender.getName() + "] " + String.join(" ", args)));
            return true;
        }
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || !enabled.contains(command.getPlugin())) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], args);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        // Unlike Bukkit's plugin manager, disabling here cancels none of the plugin's scheduled
        // tasks, so a runTaskTimer task keeps running on the main thread after onDisable until
        // stop shuts the executor down.
        if (!enabled.remove(plugin)) return;
        out.println("[INFO] Disabling " + plugin.getName());
        plugin.onDisable();
    }

    /**
     * The plugin argument is ignored, and the task is queued on the main thread at once rather
     * than held for the next tick as Bukkit does.
     */
    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        Future<?> future = mainThread.submit(task);
        return () -> future.cancel(false);
    }

    /**
     * Delay and period become wall-clock milliseconds rather than server ticks. A period of zero
     * or less makes scheduleAtFixedRate throw IllegalArgumentException, whereas Bukkit runs a zero
     * period every tick.
     */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A tick is 50 ms, 20 a second.
        Future<?> future = mainThread.scheduleAtFixedRate(task, delay * 50L, period * 50L, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    private final class StandInPlayer implements Player {
        private final String name;
        private final UUID id;
        private final Set<String> permissions;
        private volatile boolean online = true;

        private StandInPlayer(String name, Set<String> permissions) {
            this.name = name;
            this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.permissions = permissions;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Only the nodes typed after join count. Operator status and permission defaults from
            // plugin.yml, which Bukkit would also grant, play no part here.
            return permissions.contains(permission);
        }

        @Override
        public void sendMessage(String message) {
            for (String line : strip(message).split("\n")) out.println("[" + name + "] " + line);
        }
    }
}
