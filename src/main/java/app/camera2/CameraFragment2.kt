/*
 * Forwards each Fragment lifecycle callback to a pluggable FragmentAdaptor, always calling super
 * first and the adaptor second, so screen behaviour lives in the adaptor. adaptor is lateinit, so
 * it has to be assigned before onCreate runs, or the first forwarded call throws
 * UninitializedPropertyAccessException. NullFragmentAdaptor implements every callback as a no-op,
 * except that it returns an empty View.
 */
package app.camera2

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class CameraFragment2() : Fragment() {

    lateinit var adaptor: FragmentAdaptor

    interface FragmentAdaptor {
        fun onCreate(savedInstanceState: Bundle?)
        fun createView(
            inflater: LayoutInflater?,
            container: ViewGroup?, savedInstanceState: Bundle?
        ): View?

        fun onPause()
        fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        )

        fun onViewCreated(view: View, savedInstanceState: Bundle?)
        fun onResume()
        fun onDestroy()
    }

    class NullFragmentAdaptor : FragmentAdaptor {
        override fun onCreate(savedInstanceState: Bundle?) {
        }

        override fun createView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            // Builds a blank View from the inflater's context; a null inflater throws here because
            // of the !!.
            return View(inflater!!.context)
        }

        override fun onPause() {
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        }

        override fun onResume() {
        }

        override fun onDestroy() {
        }

    }

    override fun onDestroy() {
        super.onDestroy()

        adaptor.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adaptor.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The base result is discarded; only the adaptor's view is returned.
        super.onCreateView(inflater, container, savedInstanceState)

        // A null view from the adaptor throws NullPointerException here rather than being
        // returned.
        return adaptor.createView(inflater, container, savedInstanceState)!!
    }

    override fun onPause() {
        super.onPause()
        adaptor.onPause()
    }

    override fun onResume() {
        super.onResume()
        adaptor.onResume()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        adaptor.onActivityResult(requestCode, resultCode, data)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adaptor.onViewCreated(view, savedInstanceState)
    }

}
