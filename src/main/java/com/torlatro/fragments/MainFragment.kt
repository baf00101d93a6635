/*
 * Shows a settings screen where the user enters a base URL and device ID, saves them to shared
 * preferences, starts a background service through AppUtils and then shows a registration status.
 * The status reaches the screen in two ways: renderStoredData rebuilds it from preferences when
 * the view is created, and MyBroadcastReceiver parses a JSON payload from a broadcast. Both paths
 * end in updateView, which switches the status, device, reason and warning rows on or off. The
 * host activity must implement OnFragmentInteractionListener, through which the fragment asks it
 * to show ErrorFragment when there is no internet connection.
 */
package com.torlatro.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.gson.GsonBuilder
import com.torlatro.R
import com.torlatro.model.ReceivedDataModel
import com.torlatro.utils.AppConstant
import com.torlatro.utils.AppUtils
import com.torlatro.utils.getBooleanSharedPreference
import com.torlatro.utils.getSharedPreference
import com.torlatro.utils.updateSharedPreference

/**
 * Argument keys shared by newInstance, which writes them, and onCreate, which reads them back into
 * param1 and param2.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class MainFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var listener: OnFragmentInteractionListener? = null

    private var layoutProgress: RelativeLayout? = null

    private var tvStatus : TextView? = null
    private var tvReason: TextView? = null
    private var tvDeviceName: TextView? = null
    private var tvWarning: TextView? = null

    private var layoutStatus: LinearLayout? = null
    private var layoutReason: LinearLayout? = null
    private var layoutDevice: LinearLayout? = null
    private var layoutWarning: LinearLayout? = null

    private var etBaseUrl: EditText? = null
    private var etDeviceId: EditText? = null
    private var btnSave: Button? = null
    private var btnClose: Button? = null

    /**
     * Created once in onCreate, registered in onResume and unregistered in onDestroy; its callback
     * updates this fragment's views.
     */
    private var receiver: MyBroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }

        receiver = MyBroadcastReceiver()
        // onCreate runs after onAttach, so the listener is already set and the ErrorFragment
        // request reaches the host before any view exists.
        if (!AppUtils.isInternet(context!!)) {
            onButtonPressed(ErrorFragment())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        layoutProgress = view.findViewById(R.id.layout_progress)
        tvStatus = view.findViewById(R.id.tvStatus)
        tvReason = view.findViewById(R.id.tvReason)
        tvDeviceName = view.findViewById(R.id.tvDeviceName)
        layoutStatus = view.findViewById(R.id.layoutStatus)
        layoutReason = view.findViewById(R.id.layoutReason)
        layoutDevice = view.findViewById(R.id.layoutDevice)
        tvWarning = view.findViewById(R.id.tvWarning)
        layoutWarning = view.findViewById(R.id.layoutWarning)
        // Hides every result row first, so the only rows visible are those updateView turns on.
        setVisibility()

        etBaseUrl = view.findViewById(R.id.etBaseUrl)
        etDeviceId = view.findViewById(R.id.etDeviceId)
        btnSave = view.findViewById(R.id.btnSave)
        btnSave?.setOnClickListener {
            if (AppUtils.isInternet(context!!)) {
                if (isValid()) {
                    layoutProgress?.visibility = View.VISIBLE
                    // The base URL is trimmed before saving, but the device ID is saved as typed.
                    updateSharedPreference(context!!, AppConstant.KEY_BASE_URL, etBaseUrl?.text?.trim().toString())
                    updateSharedPreference(context!!, AppConstant.KEY_DEVICE_ID, etDeviceId?.text.toString())
                    // Both preferences are written before the service starts, so the stored values
                    // are in place when it runs; the result comes back later as a broadcast, which
                    // hides the progress overlay.
                    AppUtils.startService(context!!)
                    // Clears the previous result rows while the new request is pending.
                    setVisibility()
                }
            } else {
                onButtonPressed(ErrorFragment())
            }
        }

        btnClose = view.findViewById(R.id.btnClose)
        btnClose?.setOnClickListener {
            activity?.finish()
        }

        // Prefills the fields from preferences, so earlier values reappear when the screen is
        // reopened.
        etBaseUrl?.setText(getSharedPreference(context!!, AppConstant.KEY_BASE_URL))
        etDeviceId?.setText(getSharedPreference(context!!, AppConstant.KEY_DEVICE_ID))

        renderStoredData()
    }

    private fun renderStoredData() {

        // success stays null unless the check below sets it, so on a first run, with an empty
        // reason and name, updateView leaves every row hidden.
        val receivedDataModel = ReceivedDataModel()
        receivedDataModel.reason = getSharedPreference(context!!, AppConstant.SP_REASON)
        receivedDataModel.name = getSharedPreference(context!!, AppConstant.SP_NAME)
        receivedDataModel.warning = getSharedPreference(context!!, AppConstant.SP_WARNING)

        // The stored status is only meaningful once a reason or a device name was saved
        if (!TextUtils.isEmpty(receivedDataModel.reason) || !TextUtils.isEmpty(receivedDataModel.name)) {
            receivedDataModel.success = getBooleanSharedPreference(context!!, AppConstant.SP_STATUS)
        }

        updateView(receivedDataModel)
    }

    private fun setVisibility() {
        layoutStatus?.visibility = View.GONE
        layoutReason?.visibility = View.GONE
        layoutDevice?.visibility = View.GONE
        layoutWarning?.visibility = View.GONE
    }

    /**
     * Checks the base URL, then the device ID, and stops at the first empty one by focusing it and
     * showing a toast. The URL check uses untrimmed text, so a URL of only spaces passes here and
     * is then stored as empty by the trim in the save handler.
     */
    private fun isValid(): Boolean {

        if (TextUtils.isEmpty(etBaseUrl?.text.toString())) {
            etBaseUrl?.requestFocus()
            AppUtils.showToast(context!!, getString(R.string.url_error))
            return false
        }
        if (TextUtils.isEmpty(etDeviceId?.text.toString())) {
            etDeviceId?.requestFocus()
            AppUtils.showToast(context!!, getString(R.string.device_id_error))
            return false
        }

        // On success, focus moves from the inputs to the save button and the button's background
        // is reset.
        etBaseUrl?.clearFocus()
        etDeviceId?.clearFocus()
        btnSave?.requestFocus()
        btnSave?.setBackgroundResource(R.drawable.button)

        return true
    }

    fun onButtonPressed(fragment: Fragment) {
        listener?.onFragmentInteraction(fragment)
    }

    /**
     * Throws at attach time if the host does not implement the listener, instead of failing later
     * at onButtonPressed.
     */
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

    /**
     * The receiver listens only for SERVICE_STATUS_ACTION and is registered as not exported, so
     * broadcasts from other apps do not reach it.
     */
    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter()
        intentFilter.addAction(AppConstant.SERVICE_STATUS_ACTION)
        context?.let {
            ContextCompat.registerReceiver(it, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, for
     * example if onResume never ran; the exception is caught and logged.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (receiver != null) {
            try {
                context?.unregisterReceiver(receiver)
            }
            catch (iae : IllegalArgumentException){
                iae.printStackTrace()
            }
        }
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(fragment: Fragment)
    }

    /**
     * A null success leaves the view untouched. Otherwise the model is saved through
     * AppUtils.updatePreference and either the device and warning rows or the reason row are
     * shown. For example, success true with an empty warning shows the device name and leaves the
     * warning row at its previous visibility.
     */
    private fun updateView(receivedDataModel: ReceivedDataModel) {
        val success = receivedDataModel.success
        if (success != null) {
            layoutStatus?.visibility = View.VISIBLE
            AppUtils.updatePreference(context!!, receivedDataModel)

            if (success) {
                layoutDevice?.visibility = View.VISIBLE
                tvStatus?.text = getString(R.string.registered)
                tvStatus?.setTextColor(ContextCompat.getColor(context!!, android.R.color.holo_green_light))
                tvDeviceName?.text = receivedDataModel.name
                layoutReason?.visibility = View.GONE

                if (!TextUtils.isEmpty(receivedDataModel.warning)) {
                    layoutWarning?.visibility = View.VISIBLE
                    tvWarning?.setTextColor(ContextCompat.getColor(context!!, R.color.focus_background))
                    tvWarning?.text = receivedDataModel.warning
                }

            } else if (!success) {
                layoutReason?.visibility = View.VISIBLE
                tvStatus?.text = getString(R.string.not_registered)
                tvStatus?.setTextColor(ContextCompat.getColor(context!!, android.R.color.holo_red_light))
                layoutDevice?.visibility = View.GONE
                layoutWarning?.visibility = View.GONE
                tvReason?.text = receivedDataModel.reason
            }
        }
    }

    /**
     * Reads KEY_EXTRA_DATA from the broadcast and hides the progress overlay in every case. A
     * non-empty payload is parsed by Gson into a ReceivedDataModel and rendered. An empty or
     * missing payload hides all rows and removes the saved keys through AppUtils.removeSavedKey. A
     * broadcast with no extras at all throws at the bundle!! dereference.
     */
    private inner class MyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val bundle = intent.extras
            val response = bundle!!.getString(AppConstant.KEY_EXTRA_DATA)

            layoutProgress?.visibility = View.GONE

            if (!TextUtils.isEmpty(response)) {

                val gson = GsonBuilder().create()
                val receivedData = gson.fromJson(response, ReceivedDataModel::class.java)

                updateView(receivedData!!)

            } else {
                setVisibility()
                AppUtils.removeSavedKey(context)
            }
        }
    }

    companion object {

        /**
         * Builds the fragment with both strings stored in its arguments bundle, where onCreate
         * reads them even after the fragment is recreated.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            MainFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
