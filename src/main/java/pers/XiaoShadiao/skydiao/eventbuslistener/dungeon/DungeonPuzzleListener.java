package pers.XiaoShadiao.skydiao.eventbuslistener.dungeon;

import pers.XiaoShadiao.skydiao.eventbuslistener.AbstractListener;

// TODO(issue): skeleton
public class DungeonPuzzleListener extends AbstractListener {

    @Override
    public String getListenerName() {
        return "DungeonPuzzleListener";
    }

    @Override
    public void registerListeners() {
    }
}
