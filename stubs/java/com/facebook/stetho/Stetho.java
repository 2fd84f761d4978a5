// Stand-in for com.facebook.stetho.Stetho (debug bridge, not served by Maven here): only the builder
// calls App.stethoInit makes. There is no inspector on this host, so initialize sets nothing up.
package com.facebook.stetho;

import android.content.Context;

public final class Stetho {

    private Stetho() {
    }

    public interface DumperPluginsProvider {
    }

    public interface InspectorModulesProvider {
    }

    public static final class Initializer {
        final DumperPluginsProvider dumperPlugins;
        final InspectorModulesProvider inspectorModules;

        Initializer(DumperPluginsProvider dumperPlugins, InspectorModulesProvider inspectorModules) {
            this.dumperPlugins = dumperPlugins;
            this.inspectorModules = inspectorModules;
        }
    }

    public static final class InitializerBuilder {
        private DumperPluginsProvider dumperPlugins;
        private InspectorModulesProvider inspectorModules;

        InitializerBuilder() {
        }

        public InitializerBuilder enableDumpapp(DumperPluginsProvider provider) {
            dumperPlugins = provider;
            return this;
        }

        public InitializerBuilder enableWebKitInspector(InspectorModulesProvider provider) {
            inspectorModules = provider;
            return this;
        }

        public Initializer build() {
            return new Initializer(dumperPlugins, inspectorModules);
        }
    }

    public static InitializerBuilder newInitializerBuilder(Context context) {
        return new InitializerBuilder();
    }

    public static DumperPluginsProvider defaultDumperPluginsProvider(Context context) {
        return new DumperPluginsProvider() {
        };
    }

    public static InspectorModulesProvider defaultInspectorModulesProvider(Context context) {
        return new InspectorModulesProvider() {
        };
    }

    public static void initialize(Initializer initializer) {
        // Nothing to start: no debug bridge on this host.
    }
}
