package app.camera2

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class CameraFragment2() : Fragment() {

    /**
     * Must be assigned before onCreate runs, since every lifecycle override calls it. Otherwise
     * UninitializedPropertyAccessException is thrown.
     */
    lateinit var adaptor: FragmentAdaptor

    interface FragmentAdaptor {
        fun onCreate2(savedInstanceState: Bundle?)
        fun createView(
            inflater: LayoutInflater?,
            container: ViewGroup?, savedInstanceState: Bundle?
        ): View?

        fun onPause2()
        fun onActivityResult2(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        )

        fun onViewCreated2(view: View, savedInstanceState: Bundle?)
        fun onResume2()
        fun onDestroy2()
    }

    /**
     * Does nothing, but still returns a plain View from createView, because onCreateView fails on
     * null.
     */
    class NullFragmentAdaptor : FragmentAdaptor {
        override fun onCreate2(savedInstanceState: Bundle?) {
        }

        override fun createView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            // Throws if inflater is null; onCreateView always passes a non-null one.
            return View(inflater!!.context)
        }

        override fun onPause2() {
        }

        override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        }

        override fun onViewCreated2(view: View, savedInstanceState: Bundle?) {
        }

        override fun onResume2() {
        }

        override fun onDestroy2() {
        }

    }

    /**
     * In every override, super runs first and then the adaptor.
     */
    override fun onDestroy() {
        super.onDestroy()

        adaptor.onDestroy2()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adaptor.onCreate2(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The result of super is discarded; only the adaptor supplies the view.
        super.onCreateView(inflater, container, savedInstanceState)

        // A null view from the adaptor becomes a NullPointerException here, not a fragment without
        // a view.
        return adaptor.createView(inflater, container, savedInstanceState)!!
    }

    override fun onPause() {
        super.onPause()
        adaptor.onPause2()
    }

    override fun onResume() {
        super.onResume()
        adaptor.onResume2()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        adaptor.onActivityResult2(requestCode, resultCode, data)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adaptor.onViewCreated2(view, savedInstanceState)
    }

}
