package core.base;

import core.exception.InvalidMenuItemXcp;
import core.exception.InvalidModuleXcp;

/** A window or popup holding menu items that modules added, with their enable votes. */
public interface CoreMenuContainer {
    String getContainerType();

    void setMenuItemEnableVote(Module module, String path, boolean vote) throws InvalidModuleXcp, InvalidMenuItemXcp;

    boolean getMenuItemEnableVote(Module module, String path) throws InvalidModuleXcp, InvalidMenuItemXcp;
}
