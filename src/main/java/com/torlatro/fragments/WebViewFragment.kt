package com.torlatro.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.torlatro.R
import com.torlatro.utils.AppConstant
import com.torlatro.utils.AppUtils
import com.torlatro.utils.getSharedPreference
import com.torlatro.utils.updateBooleanSharedPreference

private const val ARG_VISUAL_ID = "visual_id"
private const val ARG_PARAM2 = "param2"

/**
 * Shows the visual of the given id from the saved base URL. When it closes it clears "web_open",
 * so that the next launch shows the form again.
 */
class WebViewFragment : Fragment() {
    private var visualId: Int = 0
    private var param2: String? = null
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            visualId = it.getInt(ARG_VISUAL_ID)
            param2 = it.getString(ARG_PARAM2)
        }
        // Like MainFragment, it asks the host for ErrorFragment when there is no connection.
        if (!AppUtils.isInternet(context!!)) {
            onButtonPressed(ErrorFragment())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val webView = inflater.inflate(R.layout.fragment_web_view, container, false) as WebView
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl("${getSharedPreference(context!!, AppConstant.KEY_BASE_URL)}/visual/$visualId")
        return webView
    }

    fun onButtonPressed(fragment: Fragment) {
        listener?.onFragmentInteraction(fragment)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroy() {
        super.onDestroy()
        updateBooleanSharedPreference(context!!, AppConstant.IS_WEB_OPEN, false)
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(fragment: Fragment)
    }

    companion object {

        @JvmStatic
        fun newInstance(visualId: Int, param2: String) =
            WebViewFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_VISUAL_ID, visualId)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
