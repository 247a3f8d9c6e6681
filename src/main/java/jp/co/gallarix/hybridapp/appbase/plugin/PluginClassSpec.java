/*
 * Pairs a plugin name with the class to instantiate for it. The Builder holds the same two values,
 * and build() copies them into a new spec. PluginManager keys its spec table by name and creates
 * instances from pluginClass.
 */
package jp.co.gallarix.hybridapp.appbase.plugin;

public final class PluginClassSpec {
    public final String name;
    public final Class pluginClass;

    public PluginClassSpec(String name, Class pluginClass) {
        this.name = name;
        this.pluginClass = pluginClass;
    }

    public static final class Builder {
        public final String name;
        public final Class pluginClass;

        public Builder(String name, Class pluginClass) {
            this.name = name;
            this.pluginClass = pluginClass;
        }

        public final PluginClassSpec build() {
            return new PluginClassSpec(this.name, this.pluginClass);
        }
    }
}
