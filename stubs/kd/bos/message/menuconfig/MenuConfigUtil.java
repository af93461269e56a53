// Stand-in for the platform: answers the menu configuration the platform stored (set by the host).
package kd.bos.message.menuconfig;

import java.util.ArrayList;
import java.util.List;

public class MenuConfigUtil {

    // Nothing stored by default: an empty list, which the callers treat as "no menu configured".
    private static volatile List<MessageMenuConfigObject> menuConfig = new ArrayList<>();

    public static List<MessageMenuConfigObject> getMenuConfig() {
        return new ArrayList<>(menuConfig);
    }

    // Host side: stores the configuration the platform would hold.
    public static void setMenuConfig(List<MessageMenuConfigObject> configs) {
        menuConfig = configs == null ? new ArrayList<>() : new ArrayList<>(configs);
    }
}
