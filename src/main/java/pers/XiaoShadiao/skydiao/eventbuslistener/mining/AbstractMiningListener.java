/*
 * A base for mining listeners that adds a check for being in a SkyBlock mineshaft.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener.mining;

import pers.XiaoShadiao.skydiao.eventbuslistener.AbstractListener;
import pers.XiaoShadiao.skydiao.utils.StatusManager;

public abstract class AbstractMiningListener extends AbstractListener {
    protected boolean isInMineshaft() {
        // Both conditions must hold; calling equals on the literal also gives false when the mode
        // is null.
        return StatusManager.get().isInSkyblock() && "mineshaft".equals(StatusManager.get().getMode());
    }
}
