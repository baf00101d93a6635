/*
 * Hosts one fragment container and decides at startup which screen flow to run. On non-TV devices
 * where neither the IS_WEB_OPEN nor the SP_APP_CLOSE preference is set, it first sends the user to
 * the system overlay-permission screen and resumes in onActivityResult. Each launch path ends in
 * handleAppLaunch, which either finishes the activity on a pending close request or schedules a
 * swap from the splash to MainFragment two seconds later. All swaps go through replaceFragment,
 * which also refreshes the fragmentManager field that the delayed task reads.
 */
package com.torlatro.activities

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.torlatro.R
import com.torlatro.fragments.ErrorFragment
import com.torlatro.fragments.MainFragment
import com.torlatro.fragments.SplashFragment
import com.torlatro.fragments.WebViewFragment
import com.torlatro.utils.AppConstant
import com.torlatro.utils.AppUtils
import com.torlatro.utils.getBooleanSharedPreference
import com.torlatro.utils.updateBooleanSharedPreference

class MainActivity : AppCompatActivity(), MainFragment.OnFragmentInteractionListener,
    SplashFragment.OnFragmentInteractionListener, ErrorFragment.OnFragmentInteractionListener,
    WebViewFragment.OnFragmentInteractionListener {
    /**
     * Only ErrorFragment reports are acted on, by showing that fragment in the container; reports
     * from other fragment types are ignored.
     */
    override fun onFragmentInteraction(fragment: Fragment) {
        when (fragment) {
            is ErrorFragment -> {
                replaceFragment(fragment)
            }
        }
    }

    /**
     * Stays null until the first replaceFragment call, so the delayed task in managedFragment must
     * null-check it before popping.
     */
    internal var fragmentManager: FragmentManager? = null
    internal var fragmentTransaction: FragmentTransaction? = null

    private val TAG = MainActivity::class.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // TV devices skip the overlay request entirely; handleAppLaunch only posts a delayed task,
        // so the splash is committed first and replaced about 2000 ms later.
        if (AppUtils.isAndroidTV(this)) {
            handleAppLaunch(intent)
            replaceFragment(SplashFragment())
        } else if (!getBooleanSharedPreference(this,AppConstant.IS_WEB_OPEN) && !getBooleanSharedPreference(this,AppConstant.SP_APP_CLOSE)) {
            overlayPermission()
        } else {
            handleAppLaunch(intent)
            replaceFragment(SplashFragment())
        }
    }

    private fun overlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 23 overlay drawing needs no runtime grant, so launch goes ahead directly.
            if (!Settings.canDrawOverlays(this)) {
                val overlayPermission = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
                // Launch continues in onActivityResult whether or not the user granted the
                // permission.
                this.startActivityForResult(overlayPermission, AppConstant.REQUEST_CODE_OVERLAY)
            } else {
                handleAppLaunch(intent)
                replaceFragment(SplashFragment())
            }
        } else {
            handleAppLaunch(intent)
            replaceFragment(SplashFragment())
        }
    }

    private fun managedFragment(intent: Intent?) {
        Handler().postDelayed({
            // Popping is skipped once state is saved, because the fragment manager rejects back
            // stack changes after that point.
            if (fragmentManager != null && !fragmentManager!!.isStateSaved) {
                fragmentManager?.popBackStack()
            }
            replaceFragment(MainFragment())
            // With IS_WEB_OPEN set, a WebViewFragment is pushed above MainFragment; a missing
            // KEY_VISUAL_ID extra yields id 0.
            if (getBooleanSharedPreference(this, AppConstant.IS_WEB_OPEN)) {
                val id = intent?.getIntExtra(AppConstant.KEY_VISUAL_ID, 0)
                replaceFragment(
                        WebViewFragment.newInstance(id!!, ""))
            }


        }, 2000)
    }

    /**
     * Runs launch handling with the new intent but does not show the splash again.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleAppLaunch(intent)
    }

    /**
     * SP_APP_CLOSE is a one-shot close request: true is reset to false before finishing, so the
     * next launch reaches managedFragment.
     */
    private fun handleAppLaunch(intent: Intent?) {
        if (getBooleanSharedPreference(this, AppConstant.SP_APP_CLOSE)) {
            updateBooleanSharedPreference(this, AppConstant.SP_APP_CLOSE, false)
            finish()
        } else {
            managedFragment(intent)
        }
    }

    /**
     * Every call builds a fresh transaction tagged with the fragment's class name;
     * commitAllowingStateLoss lets the delayed task commit even after state is saved, at the cost
     * of the change being lost on restore.
     */
    private fun replaceFragment(destFragment: Fragment) {
        fragmentManager = supportFragmentManager
        fragmentTransaction = fragmentManager?.beginTransaction()
        Log.e("destFragment: ", destFragment::class.java.simpleName)
        fragmentTransaction!!.replace(R.id.main_frame, destFragment, destFragment::class.java.simpleName)
        // MainFragment and SplashFragment are never back-stacked, so Back cannot return to the
        // splash; ErrorFragment and WebViewFragment entries are.
        if (destFragment !is MainFragment && destFragment !is SplashFragment) {
            fragmentTransaction!!.addToBackStack(destFragment::class.java.simpleName)
        }
        fragmentTransaction!!.commitAllowingStateLoss()
    }

    /**
     * Request and result codes are not checked, so any returning result restarts launch with the
     * original launch intent and shows the splash.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleAppLaunch(intent)
        replaceFragment(SplashFragment())
    }
}
