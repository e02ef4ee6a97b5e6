/*
 * Stand-in for the LuckPerms plugin (its API is on Maven Central, the plugin is not). Registered through the
 * API's package-private LuckPermsProvider.register, it answers getUserManager().getUser(name).getPrimaryGroup()
 * from the groups set on the console, and null for an unknown user. All by reflection, in the plugin's class
 * loader, so the API classes stay off the host's classpath.
 */
package standin;

import java.lang.reflect.Method;
import java.util.Map;

class LuckPermsStandIn {
    static void register(ClassLoader loader, Map<String, String> groups) throws Exception {
        Class<?> luckPerms = loader.loadClass("net.luckperms.api.LuckPerms");
        Class<?> user = loader.loadClass("net.luckperms.api.model.user.User");
        // Only users given a group exist here, and their other methods give null, false or 0.
        Object userManager = BungeeProxy.proxy(loader.loadClass("net.luckperms.api.model.user.UserManager"), "UserManager", (m, a) ->
                m.getName().equals("getUser") && groups.containsKey(a[0].toString())
                        ? BungeeProxy.proxy(user, a[0].toString(), (m2, a2) -> m2.getName().equals("getPrimaryGroup") ? groups.get(a[0].toString()) : null)
                        : null);
        Object api = BungeeProxy.proxy(luckPerms, "LuckPerms", (m, a) -> m.getName().equals("getUserManager") ? userManager : null);
        Method register = loader.loadClass("net.luckperms.api.LuckPermsProvider").getDeclaredMethod("register", luckPerms);
        register.setAccessible(true);
        register.invoke(null, api);
    }
}
