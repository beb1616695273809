// Stand-in for the Velocity proxy, which no registry here serves.
package com.velocitypowered.api.plugin;

// Marks the plugin's main class. The stand-in proxy finds that class through velocity-plugin.json.
public @interface Plugin {
    String id();

    String name();

    String version();

    String description();

    String[] authors();
}
