package com.fendenix.tonosnotificaciones;

/**
 * Tab callbacks from PrincipalActivity: a ViewPager keeps both tabs resumed, so these tell a tab
 * when it is left and when it is shown again.
 */
public interface FragmentLifecycle {

    void onPauseFragment();

    void onResumeFragment();
}
