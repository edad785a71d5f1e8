package com.fendenix.tonosnotificaciones;

import android.os.Bundle;
import android.view.Menu;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Launcher screen with the "Nuevos" and "Favoritos" tabs. When the shown tab changes, the tab
 * left is paused and the tab shown is reloaded through FragmentLifecycle.
 */
public class PrincipalActivity extends FragmentActivity {

    private static final String[] TITULOS = {"Nuevos", "Favoritos"};

    /**
     * Filled by instantiateItem, so after a recreation it holds the restored fragments and not
     * new ones.
     */
    private final Fragment[] mTabs = new Fragment[TITULOS.length];
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);
        mInterstitialAd = new InterstitialAd(this);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new TabNuevosFragment() : new TabFavoritosFragment();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                mTabs[position] = (Fragment) super.instantiateItem(container, position);
                return mTabs[position];
            }

            @Override
            public int getCount() {
                return TITULOS.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITULOS[position];
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With two tabs, the one not shown is the one just left.
                for (int i = 0; i < mTabs.length; i++) {
                    if (i != position) {
                        ((FragmentLifecycle) mTabs[i]).onPauseFragment();
                    }
                }
                ((FragmentLifecycle) mTabs[position]).onResumeFragment();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_principal, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void displayInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }
}
