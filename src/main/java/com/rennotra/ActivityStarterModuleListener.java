package com.rennotra;

/**
 * Implemented by the activity that hosts React Native; ActivityStarterModule calls it once set.
 */
public interface ActivityStarterModuleListener {

    /**
     * Asks the host to rebuild the React context.
     */
    void onReload();

    /**
     * True while the activity shows an action mode.
     */
    boolean isActionModeVisible();
}
