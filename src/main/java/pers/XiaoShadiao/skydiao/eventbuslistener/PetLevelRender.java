/*
 * Replaces an item's rendered count with the pet level parsed from its name while the pet-level
 * option is on. Names without the level tag, and levels 100 and 200, return the original count the
 * render event passed in, which may be null.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import pers.XiaoShadiao.skydiao.config.ConfigManager;
import pers.XiaoShadiao.skydiao.fabriccustomevent.CustomFabricEvents;
import pers.XiaoShadiao.skydiao.utils.ToolList;

public class PetLevelRender extends AbstractListener {
    /**
     * Used with find, so the tag may sit anywhere in the colour-stripped name, e.g. "[Lvl 87]
     * Tiger" yields "87"; the capture holds digits only.
     */
    private static final Pattern levelPattern = Pattern.compile("\\[Lvl (\\d+)\\] .*");

    @Override
    public String getListenerName() {
        return "PetLevelRender";
    }

    @Override
    public void registerListeners() {

        CustomFabricEvents.RENDER_ITEM_COUNT_OVERRIDE.register(this::replaceAsPetLevel);

    }
    private String replaceAsPetLevel(ItemStack itemStack, @Nullable String originalCount)
    {
        if (ConfigManager.petLevelRender.getValue())
        {
            Matcher matcher = levelPattern.matcher(ToolList.getInstance().deleteColorCode(itemStack.getHoverName().getString()));
            if (matcher.find())
            {
                String levelStr = matcher.group(1);
                if (!"100".equals(levelStr) && !"200".equals(levelStr)) {
                    return levelStr;
                }
            }
        }
        return originalCount;
    }
}
