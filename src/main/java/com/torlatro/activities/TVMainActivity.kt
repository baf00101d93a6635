/*
 * Runs the same launch flow as the phone activity, built on FragmentActivity. On non-TV devices
 * with neither the IS_WEB_OPEN nor the SP_APP_CLOSE preference set, it requests the overlay
 * permission first and resumes in onActivityResult. handleAppLaunch either honours a one-shot
 * close request or schedules the swap from splash to MainFragment, plus an optional
 * WebViewFragment. Unlike the phone version, replaceFragment back-stacks the splash too, so the
 * delayed pop removes that entry.
 */
package com.torlatro.activities

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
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

class TVMainActivity : FragmentActivity(), MainFragment.OnFragmentInteractionListener,
    SplashFragment.OnFragmentInteractionListener, ErrorFragment.OnFragmentInteractionListener,
    WebViewFragment.OnFragmentInteractionListener {
    /**
     * Only ErrorFragment reports lead to a swap; other fragments' reports are ignored.
     */
    override fun onFragmentInteraction(fragment: Fragment) {
        when (fragment) {
            is ErrorFragment -> {
                replaceFragment(fragment)
            }
        }
    }

    /**
     * Assigned on every replaceFragment call; null before the first one, which the delayed task
     * checks.
     */
    internal var fragmentManager: FragmentManager? = null
    internal var fragmentTransaction: FragmentTransaction? = null

    private val TAG = TVMainActivity::class.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The splash is committed right away, while handleAppLaunch only schedules MainFragment
        // for 2000 ms later.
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
            // Overlay permission is a runtime grant only from API 23, so older devices launch
            // directly.
            if (!Settings.canDrawOverlays(this)) {
                val overlayPermission = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
                // The user's choice is not inspected; onActivityResult continues launch either
                // way.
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
            // Here this pops the splash's back stack entry, but only while state is not yet saved.
            if (fragmentManager != null && !fragmentManager!!.isStateSaved) {
                fragmentManager?.popBackStack()
            }
            // MainFragment is the one fragment kept off the back stack, so it forms the base
            // screen.
            replaceFragment(MainFragment())
            if (getBooleanSharedPreference(this, AppConstant.IS_WEB_OPEN)) {
                // Defaults to 0 when the intent lacks the KEY_VISUAL_ID extra.
                val id = intent?.getIntExtra(AppConstant.KEY_VISUAL_ID, 0)
                replaceFragment(
                    WebViewFragment.newInstance(id!!, ""))
            }


        }, 2000)
    }

    /**
     * Uses the newly delivered intent; the splash is not shown again on this path.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleAppLaunch(intent)
    }

    private fun handleAppLaunch(intent: Intent?) {
        // Clearing the flag before finish() keeps the close request from repeating on the next
        // launch.
        if (getBooleanSharedPreference(this, AppConstant.SP_APP_CLOSE)) {
            updateBooleanSharedPreference(this, AppConstant.SP_APP_CLOSE, false)
            finish()
        } else {
            managedFragment(intent)
        }
    }

    /**
     * Each swap starts a new transaction and tags the fragment with its class simple name.
     */
    private fun replaceFragment(destFragment: Fragment) {
        fragmentManager = supportFragmentManager
        fragmentTransaction = fragmentManager?.beginTransaction()
        Log.e("destFragment: ", destFragment::class.java.simpleName)
        fragmentTransaction!!.replace(R.id.main_frame, destFragment, destFragment::class.java.simpleName)
        // Every fragment except MainFragment, including SplashFragment, is back-stacked under its
        // class name.
        if (destFragment !is MainFragment) {
            fragmentTransaction!!.addToBackStack(destFragment::class.java.simpleName)
        }
        fragmentTransaction!!.commitAllowingStateLoss()
    }

    /**
     * Any returning result, whatever its codes, restarts launch and shows the splash again.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleAppLaunch(intent)
        replaceFragment(SplashFragment())
    }
}
