/*
 * Gives the tab list as lines of plain text, or an empty list when there is no connection. Entries
 * without a tab display name are skipped rather than shown by profile name, so the result can be
 * shorter than the player list. Sorting by profile name keeps the order the same between calls.
 */
package pers.XiaoShadiao.skydiao.utils.tab;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;

import pers.XiaoShadiao.skydiao.utils.ToolList;

public final class TabReader {
    private TabReader() {
    }

    /** The tab list's display lines without colour codes, in the order of the entries' profile names. */
    public static List<String> getNoColorLines() {
        ClientPacketListener connection = ToolList.mc.getConnection();
        if (connection == null) {
            return List.of();
        }
        return connection.getListedOnlinePlayers().stream()
                .sorted(Comparator.comparing((PlayerInfo info) -> info.getProfile().name()))
                .map(PlayerInfo::getTabListDisplayName)
                .filter(Objects::nonNull)
                .map(name -> ToolList.getInstance().deleteColorCode(name.getString()))
                .toList();
    }
}
