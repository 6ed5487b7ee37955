package pl.eldelia.antifakelag.version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * The running server's Minecraft version, read from the "(MC: 1.21.4)" at the end of
 * Bukkit.getVersion().
 */
public final class ServerVersion {
    private static final Pattern MINECRAFT_VERSION = Pattern.compile("\\(MC: ((\\d+)\\.(\\d+)(?:\\.(\\d+))?)\\)");

    private final String displayName;
    private final boolean supportedRange;

    public ServerVersion() {
        String serverVersion = Bukkit.getVersion();
        Matcher matcher = MINECRAFT_VERSION.matcher(serverVersion);
        if (!matcher.find()) {
            // Text that names no Minecraft version is shown as it is and never supported.
            this.displayName = serverVersion;
            this.supportedRange = false;
            return;
        }
        // "1.21" is 1.21.0, so a missing patch counts as 0.
        int patch = matcher.group(4) == null ? 0 : Integer.parseInt(matcher.group(4));
        this.displayName = matcher.group(1);
        this.supportedRange = "1".equals(matcher.group(2)) && "21".equals(matcher.group(3)) && patch <= 4;
    }

    /**
     * True for 1.21.0 through 1.21.4.
     */
    public boolean isSupportedRange() {
        return supportedRange;
    }

    public String displayName() {
        return displayName;
    }
}
