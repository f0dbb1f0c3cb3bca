// Stand-in for PaperLib.
package shadow.io.papermc.paperlib;

import org.bukkit.plugin.Plugin;

public final class PaperLib {

    public static void suggestPaper(Plugin plugin) {
        // Compares names; PaperLib probes classes.
        if (!"Paper".equals(plugin.getServer().getName())) {
            plugin.getLogger().warning("Consider running this server on Paper.");
        }
    }
}
