package com.torlatro.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.torlatro.R

/**
 * Says that there is no internet connection. The host puts it on the back stack, so Back returns
 * to the screen before it.
 */
class ErrorFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_error, container, false)
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(fragment: Fragment)
    }
}
