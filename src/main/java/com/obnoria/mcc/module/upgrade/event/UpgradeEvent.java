/*
 * Event that pairs an upgrade action with the UpgradeVO it concerns. Both values are fixed in the
 * constructor and can only be read back, though the UpgradeVO itself stays mutable.
 */
package com.obnoria.mcc.module.upgrade.event;

import com.obnoria.mcc.module.upgrade.vo.UpgradeVO;

/**
 * 版本升级事件
 */
public class UpgradeEvent {
    /**
     * UPGRADE_UPDATE is the only action defined.
     */
    public enum Action {
        UPGRADE_UPDATE
    }

    private Action action;
    private UpgradeVO upgrade;

    /**
     * Neither argument is checked, so either one may be null.
     */
    public UpgradeEvent(Action action, UpgradeVO upgrade) {
        this.action = action;
        this.upgrade = upgrade;
    }

    public Action getAction() {
        return action;
    }

    public UpgradeVO getUpgrade() {
        return upgrade;
    }
}
